/*
 * Holds the channel carrying Bluetooth connection requests.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import kotlinx.coroutines.channels.Channel

internal class BluetoothConnectionRequestsRepositoryImpl: BluetoothConnectionRequestsRepository {

    /**
     * Unbuffered: each send suspends until received.
     */
    override val requests: Channel<BluetoothConnectionRequest> = Channel()
}
