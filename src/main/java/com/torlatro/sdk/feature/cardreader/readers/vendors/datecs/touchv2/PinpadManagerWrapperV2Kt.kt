/*
 * Holds the 500 ms cap on the sleep between pinpad readiness checks.
 */
@file:JvmName("PinpadManagerWrapperV2Kt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

internal const val PINPAD_INTERVAL_MS = 500L
