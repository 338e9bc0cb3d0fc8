/*
 * Provides a "ReaderSettings" logger on Log's companion, created lazily on first access.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

private val readerSettingsDelegate = lazy { Log["ReaderSettings"] }

internal val Log.Companion.readerSettings by readerSettingsDelegate
