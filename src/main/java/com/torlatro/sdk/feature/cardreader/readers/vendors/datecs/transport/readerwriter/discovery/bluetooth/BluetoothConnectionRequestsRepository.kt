package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import kotlinx.coroutines.channels.Channel

/**
 * Stores request to connect Bluetooth device from external source.
 * It's a static (something like singleton) repository.
 */
internal interface BluetoothConnectionRequestsRepository {

    val requests: Channel<BluetoothConnectionRequest>

    companion object {

        private var repository: BluetoothConnectionRequestsRepositoryImpl? = null

        // Synchronized so two first calls can't each build an instance; all callers then share one
        // requests channel.
        @Synchronized
        fun create(): BluetoothConnectionRequestsRepository =
            repository ?: BluetoothConnectionRequestsRepositoryImpl().also { repository = it }
    }
}
