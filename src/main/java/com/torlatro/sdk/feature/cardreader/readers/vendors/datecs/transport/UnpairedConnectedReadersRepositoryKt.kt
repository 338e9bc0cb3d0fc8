/*
 * Lazily builds one process-wide unpaired-readers repository, wiring USB management, USB
 * discovery, the reader-writer repository and the wired direct-pair setting into an implementation
 * on the IO dispatcher.
 */
@file:JvmName("UnpairedConnectedReadersRepositoryKt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb.UsbReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.Dispatchers

/**
 * On a top-level function the lock is the file's facade class, so concurrent first calls still
 * yield one instance, and later contexts are ignored.
 */
@Synchronized
internal fun createUnpairedConnectedReadersRepository(context: Context): UnpairedConnectedReadersRepository {
    return repository ?: run {
        val usbManager = UsbManager.create(context)
        val readerWriterRepository = TransportReaderWriterRepository.create(context)
        val usbDiscoveryRepository = UsbReaderDiscoveryRepository.create(context)

        // Storage is passed as a lambda, so it is read whenever the implementation invokes it, not
        // captured here.
        UnpairedConnectedReadersRepositoryImpl(
            Dispatchers.IO,
            usbManager,
            usbDiscoveryRepository,
            readerWriterRepository,
            UsbFeatureManager.wiredDirectPair,
        ) { Storage.storage }.also { repository = it }
    }
}

/**
 * Null until the first creation; written only under the factory's lock.
 */
private var repository: UnpairedConnectedReadersRepository? = null
