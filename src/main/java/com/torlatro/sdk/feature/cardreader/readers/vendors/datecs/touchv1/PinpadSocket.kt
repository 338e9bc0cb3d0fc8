/*
 * Touch V1 pinpad socket: it can be closed, reads whole Crone commands and writes characteristic
 * values. PinpadSocketImpl wraps the pinpad's streams through the touch V2 socket.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CronePlainCommandReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2.PinpadOffListenerV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2.PinpadSocketV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2.PinpadSocketV2Impl

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

internal interface PinpadSocket : Closeable, CronePlainCommandReader, CharacteristicValueWriter

/** Reads and writes as the touch V2 socket does; the touch V1 terminal sends no pinpad-off broadcast. */
internal class PinpadSocketImpl(input: InputStream, output: OutputStream) :
    PinpadSocket, PinpadSocketV2 by PinpadSocketV2Impl(input, output, { object : PinpadOffListenerV2 {} })
