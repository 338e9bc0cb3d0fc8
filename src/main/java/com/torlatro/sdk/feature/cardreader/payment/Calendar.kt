/*
 * Calendar extensions packing date and time into six-digit numbers and reading the zone offset.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import java.util.Calendar

/**
 * Month is zero-based, hence +1; 5 March 2024 gives 24*10000+3*100+5 = 240305.
 */
internal val Calendar.YYMMDD: NumericSequence
    get() = NumericSequence.of((get(Calendar.YEAR) % 100) * 10_000L + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DAY_OF_MONTH))

internal val Calendar.HHMMSS: NumericSequence
    get() = NumericSequence.of(get(Calendar.HOUR_OF_DAY) * 10_000L + get(Calendar.MINUTE) * 100 + get(Calendar.SECOND))

/**
 * Offset at this calendar's instant, daylight saving included.
 */
internal val Calendar.offsetInSeconds: Long
    get() = (timeZone.getOffset(timeInMillis) / 1000).toLong()
