/*
 * Logger tagged ReaderModelPicker, created once on first use.
 */
@file:JvmName("ReaderModelPickerKt")

package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

val Log.Companion.ReaderModelPicker: Log by lazy { Log.get("ReaderModelPicker") }
