/*
 * Holds one listener per Context in a shared map and sends each dispatched event to every
 * registered listener.
 */
package com.alralor.yeeha.utils

import android.content.Context

class EventBus {
    companion object {
        /**
         * Registering the same Context again replaces its listener, and entries stay until
         * unregister removes them.
         */
        private val listeners = mutableMapOf<Context, EventListener>()
        fun register(context: Context, listener: EventListener) {
            listeners[context] = listener
        }

        fun dispatch(eventType: EventType, data: Any? = null) {
            listeners.forEach {
                it.value.onEvent(eventType, data)
            }
        }

        fun unregister(context: Context) {
            listeners.remove(context)
        }
    }

}
