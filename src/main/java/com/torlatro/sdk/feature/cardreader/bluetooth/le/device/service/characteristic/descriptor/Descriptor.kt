package com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor

/**
 * A GATT descriptor by its UUID in text form.
 */
data class Descriptor(val uuid: String)
