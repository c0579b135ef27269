/*
 * EventBus.dispatch calls this with an event type and an optional payload.
 */
package com.alralor.yeeha.utils

interface EventListener {
    fun onEvent(
        eventType: EventType,
        data: Any? = null
    )
}
