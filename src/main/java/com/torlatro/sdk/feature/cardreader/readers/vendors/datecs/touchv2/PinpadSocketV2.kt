/*
 * Pinpad socket contract: it can be closed, reads whole Crone commands and writes characteristic
 * values.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CronePlainCommandReader

import java.io.Closeable

internal interface PinpadSocketV2 : Closeable, CronePlainCommandReader, CharacteristicValueWriter
