package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * What a reader tells about itself once connected; stored with its tag when paired.
 */
class CardReaderInfo(
    val model: ReaderModel,
    val name: String,
    val color: ReaderColor,
    val serial: String,
    val capabilities: ReaderCapabilities,
    val software: ReaderSoftwareInfo,
    val dukptKsnSize: Int = 0,
    val safTag: Int = 0,
) {
    override fun toString() = "CardReaderInfo[$model, $name]"
}

data class ReaderSoftwareInfo(
    val softwareVersionCode: Long,
    val softwareVersionName: String,
    val firmwareVersion: String,
    val bluetoothVersion: String? = null,
)
