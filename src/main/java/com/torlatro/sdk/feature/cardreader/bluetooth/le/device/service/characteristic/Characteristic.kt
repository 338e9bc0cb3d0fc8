package com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic

/**
 * A GATT characteristic by its UUID in text form.
 */
data class Characteristic(val uuid: String)
