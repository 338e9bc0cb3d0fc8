/*
 * Lazily creates the logger that traces loader state transitions.
 */
@file:JvmName("ReadersInfoLoaderKt")

package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.ReadersInfoLoader: Log by lazy { Log.get("ReadersInfoLoader") }
