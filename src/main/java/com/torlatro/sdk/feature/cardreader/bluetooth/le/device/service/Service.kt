package com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service

/**
 * A GATT service by its UUID in text form.
 */
data class Service(val uuid: String)
