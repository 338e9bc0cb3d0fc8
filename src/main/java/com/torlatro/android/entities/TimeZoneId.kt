package com.torlatro.android.entities

import java.util.TimeZone

/**
 * A time zone by its tz database name, such as "Europe/Stockholm".
 */
data class TimeZoneId(val id: String) {
    fun toTimeZone(): TimeZone = TimeZone.getTimeZone(id)
}
