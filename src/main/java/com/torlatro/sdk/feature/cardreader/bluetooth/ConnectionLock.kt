package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Serializes one device's bonding and connecting with the adapter's scans: each waits until the
 * controller has stopped any scan and entered Bonding or Connecting for this address.
 */
interface ConnectionLock {
    /**
     * Bond state broadcasts for this address while it is bonding.
     */
    fun onBondStateChanged(bondState: Int)

    /**
     * Blocks until the device is bonded, the bond fails or [timeout] passes.
     */
    fun bond(device: BluetoothDevice, timeout: Long, timeUnit: TimeUnit): BondResult

    /**
     * Runs [block] (opening a connection) once no scan runs, after at most [timeoutMillis] of
     * waiting.
     */
    fun <T> connecting(timeoutMillis: Long, block: () -> T): T

    companion object {
        internal fun create(address: String, controller: BluetoothController): ConnectionLock =
            ConnectionLockImpl(address, controller)
    }
}

internal class ConnectionLockImpl(private val address: String, private val controller: BluetoothController) : ConnectionLock {
    private val bondStates = LinkedBlockingQueue<Int>()

    override fun onBondStateChanged(bondState: Int) {
        if (bondState != BluetoothDevice.BOND_BONDING) bondStates.offer(bondState)
    }

    override fun bond(device: BluetoothDevice, timeout: Long, timeUnit: TimeUnit): BondResult {
        if (device.bondState == BluetoothDevice.BOND_BONDED) return BondResult.AlreadyBonded
        val deadline = SystemClock.elapsedRealtime() + timeUnit.toMillis(timeout)
        bondStates.clear()
        controller.action(BluetoothController.Action.Bond(address, this))
        try {
            if (!awaitState(deadline) { it is Bluetooth.State.Bonding && it.address == address }) return BondResult.Failed
            if (!device.createBond()) return BondResult.Failed
            val state = bondStates.poll(deadline - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)
            return if (state == BluetoothDevice.BOND_BONDED) BondResult.Bonded else BondResult.Failed
        } finally {
            controller.action(BluetoothController.Action.Bonded(address))
        }
    }

    override fun <T> connecting(timeoutMillis: Long, block: () -> T): T {
        controller.action(BluetoothController.Action.Connect(address))
        try {
            awaitState(SystemClock.elapsedRealtime() + timeoutMillis) { it is Bluetooth.State.Connecting && it.address == address }
            return block()
        } finally {
            controller.action(BluetoothController.Action.Connected(address))
        }
    }

    private fun awaitState(deadline: Long, predicate: (Bluetooth.State) -> Boolean): Boolean {
        while (!predicate(controller.state.value)) {
            if (SystemClock.elapsedRealtime() >= deadline) return false
            Thread.sleep(POLL_MILLIS)
        }
        return true
    }
}

private const val POLL_MILLIS = 50L
