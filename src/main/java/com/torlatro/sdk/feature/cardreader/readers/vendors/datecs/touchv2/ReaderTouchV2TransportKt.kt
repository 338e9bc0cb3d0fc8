/*
 * Shared timeout constants and the transport logger; JvmName fixes the Java class name for these
 * top-level declarations.
 */
@file:JvmName("ReaderTouchV2TransportKt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.util.Log

internal const val COMMAND_TIMEOUT_SEC = 3L
private const val CONNECT_TIMEOUT_SEC = 30L

private const val TAG_TOUCH_READER_V2_TRANSPORT_CONNECTION_TIMEOUT = "TouchReaderV2TransportConnectionTimeout"

/**
 * Created on first use as a child of the Touch V2 log.
 */
internal val Log.Companion.datecsReaderTouchV2Transport: Log by lazy { Log.DatecsReaderTouchV2.get("Transport") }
