@file:JvmName("AlarmDataKt")

package com.obbenex.weather.notifications.forecast

/**
 * These codes are kept distinct so AlarmData's broadcast and show-intent PendingIntents never
 * share a request code.
 */
const val ALARM_PENDING_INTENT_RC = 131

const val ALARM_CLOCK_INFO_PENDING_INTENT_RC = 132
