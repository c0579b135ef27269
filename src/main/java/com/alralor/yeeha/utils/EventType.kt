/*
 * Event kinds that EventBus passes to its registered listeners.
 */
package com.alralor.yeeha.utils

enum class EventType {
    SHOW_LOW_TIME_DIALOG,
    START_REFRESH_TOKEN,
}
