/*
 * Builds the Reader implementation that matches a reader's model. The when is exhaustive over
 * ReaderModel, so a new model will not compile until it gets a branch here. Classic models are
 * built from a Bluetooth peripheral or a transport repository. Touch models are handed to their
 * manager.
 */
package com.torlatro.sdk.feature.cardreader.readers

import android.content.Context

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2.DatecsReaderTouchV2Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.Dispatchers

internal fun Reader.Companion.create(
    context: Context,
    touchManager: DatecsReaderTouchV1Manager,
    touchV2Manager: DatecsReaderTouchV2Manager,
    bluetooth: Bluetooth,
    tag: String,
    info: CardReaderInfo,
    userConfig: State<UserConfig?>,
    usbManager: UsbManager,
    transactionsManager: TransactionsManager
): Reader = when (info.model) {
    // Wraps the Bluetooth peripheral for this tag and takes the display name from info.
    ReaderModel.DatecsV1 -> DatecsReaderV1(bluetooth.peripheral(tag, 1), info.name)

    ReaderModel.DatecsV2 -> {
        // Each V2 or V3 reader gets its own repository made from the context and does its work on
        // the IO dispatcher.
        val repository = ReaderTransportRepository.create(context)
        DatecsReaderV2(Dispatchers.IO, info.name, tag, info.color, userConfig, repository)
    }

    ReaderModel.DatecsV3 -> {
        val repository = ReaderTransportRepository.create(context)
        DatecsReaderV3(Dispatchers.IO, info.name, tag, info.color, userConfig, repository)
    }

    // Touch readers do not use tag or info here, because the manager alone decides how they are
    // built.
    ReaderModel.DatecsTouchV1 -> touchManager.createReader()
    ReaderModel.DatecsTerminal2 -> touchV2Manager.createReader()
}
