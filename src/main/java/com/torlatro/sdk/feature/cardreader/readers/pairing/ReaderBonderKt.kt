/*
 * Holds the bonding timeout as a Long number of seconds.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

internal const val BONDING_TIMEOUT_SEC = 15L
