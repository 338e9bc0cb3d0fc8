/*
 * Tipping events of the model-3 reader. Tipping in progress (1713): [action id, error, style,
 * method, screen]. Tipping completed (1712): [method, screen, style, option number], then the
 * gratuity amount in minor units, unsigned big-endian. Each code is matched against the tags'
 * hexCode values; a missing byte reads as unknown.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagOptionNumber
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagScreen
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3.toTippingEventTagStyle
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

private fun CroneCommand.code(index: Int) = if (index < size) this[index].toInt() and 0xFF else -1

internal fun CroneCommand.toTippingEvent(): TippingEvent = code(0).toTippingEvent(
    error = code(1).toTippingEventTagError(),
    style = code(2).toTippingEventTagStyle(),
    method = code(3).toTippingEventTagMethod(),
    screen = code(4).toTippingEventTagScreen(),
)

internal fun CroneCommand.toTippingCompletedEvent() = TippingCompletedEvent(
    method = code(0).toTippingEventTagMethod(),
    screen = code(1).toTippingEventTagScreen(),
    style = code(2).toTippingEventTagStyle(),
    optionNumber = code(3).toTippingEventTagOptionNumber(),
    gratuityAmount = payload().drop(4).toByteArray().toLong(),
)
