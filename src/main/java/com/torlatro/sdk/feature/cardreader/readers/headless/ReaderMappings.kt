/*
 * Converts reader values between the card-reader core types and the headless public API types. It
 * covers colors and models in both directions, capabilities, battery status and processing mode,
 * and it turns a selected reader into an ActiveReader. Each conversion is a pure function. The
 * enum mappings are exhaustive `when` expressions with no else branch, so adding a constant on
 * either side stops compilation until it is mapped. toActiveReader builds its nested model, color,
 * battery and capability fields with the smaller mappers here.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.ActiveReader
import com.torlatro.sdk.PaymentProcessingMode
import com.torlatro.sdk.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.payment.BatteryStatus
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.headless.readers.BatteryInfo
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.ReaderConnectionState
import com.torlatro.sdk.headless.readers.ReaderId
import com.torlatro.sdk.headless.readers.ReaderSoftwareUpdateState

/**
 * Maps each color one-to-one by constant; toCardReaderReaderColor is its inverse, so a round trip
 * returns the starting color.
 */
internal fun ReaderColor.toHeadlessReaderColor(): com.torlatro.sdk.headless.readers.ReaderColor = when (this) {
    ReaderColor.White -> com.torlatro.sdk.headless.readers.ReaderColor.White
    ReaderColor.Black -> com.torlatro.sdk.headless.readers.ReaderColor.Black
    ReaderColor.Ocean -> com.torlatro.sdk.headless.readers.ReaderColor.Ocean
    ReaderColor.Unknown -> com.torlatro.sdk.headless.readers.ReaderColor.Unknown
}

/**
 * Maps each core model to exactly one headless model; toCardReaderReaderModel reverses every
 * branch, so converting there and back yields the original model.
 */
internal fun ReaderModel.toHeadlessReaderModel(): com.torlatro.sdk.headless.readers.ReaderModel = when (this) {
    ReaderModel.DatecsV1 -> com.torlatro.sdk.headless.readers.ReaderModel.TorlatroV1
    ReaderModel.DatecsV2 -> com.torlatro.sdk.headless.readers.ReaderModel.TorlatroV2
    ReaderModel.DatecsV3 -> com.torlatro.sdk.headless.readers.ReaderModel.PayPal
    ReaderModel.DatecsTouchV1 -> com.torlatro.sdk.headless.readers.ReaderModel.TorlatroTouch
    ReaderModel.DatecsTerminal2 -> com.torlatro.sdk.headless.readers.ReaderModel.PayPalTerminal2
}

/**
 * Inverse of toHeadlessReaderColor; Unknown stays Unknown in both directions.
 */
internal fun com.torlatro.sdk.headless.readers.ReaderColor.toCardReaderReaderColor() =
    when (this) {
        com.torlatro.sdk.headless.readers.ReaderColor.Black -> ReaderColor.Black
        com.torlatro.sdk.headless.readers.ReaderColor.White -> ReaderColor.White
        com.torlatro.sdk.headless.readers.ReaderColor.Ocean -> ReaderColor.Ocean
        com.torlatro.sdk.headless.readers.ReaderColor.Unknown -> ReaderColor.Unknown
    }

/**
 * Inverse of toHeadlessReaderModel, used when a headless model must be turned back into the core
 * model.
 */
internal fun com.torlatro.sdk.headless.readers.ReaderModel.toCardReaderReaderModel() =
    when (this) {
        com.torlatro.sdk.headless.readers.ReaderModel.TorlatroV1 -> ReaderModel.DatecsV1
        com.torlatro.sdk.headless.readers.ReaderModel.TorlatroV2 -> ReaderModel.DatecsV2
        com.torlatro.sdk.headless.readers.ReaderModel.PayPal -> ReaderModel.DatecsV3
        com.torlatro.sdk.headless.readers.ReaderModel.TorlatroTouch -> ReaderModel.DatecsTouchV1
        com.torlatro.sdk.headless.readers.ReaderModel.PayPalTerminal2 -> ReaderModel.DatecsTerminal2
    }

/**
 * Copies the four capability flags field by field into the public type, with no defaults or
 * derived values.
 */
internal fun com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities.toPublicReaderCapabilities(): ReaderCapabilities {
    return ReaderCapabilities(
        hasMagstripe = hasMagstripe,
        hasContactless = hasContactless,
        hasGratuitySupport = hasGratuitySupport,
        isIntegratedReader = isIntegratedReader,
    )
}

/**
 * Only name, model, color, serial, software versions, battery and capabilities come from the
 * input. State is always Connected.Configured, connection type always Bluetooth and update state
 * always UpToDate. The id is parsed from the same tag that is also passed through as tag.
 */
internal fun SelectedReaderInfo.toActiveReader(): ActiveReader {
    return ActiveReader(
        id = ReaderId.fromString(tag),
        state = ReaderConnectionState.Connected.Configured,
        name = name,
        model = model.toHeadlessReaderModel(),
        color = color.toHeadlessReaderColor(),
        serialNumber = serial,
        paVersion = software.softwareVersionName,
        firmwareVersion = software.firmwareVersion,
        bluetoothVersion = software.bluetoothVersion,
        connectionType = ConnectionType.Bluetooth,
        battery = batteryStatus.toBatteryInfo(),
        update = ReaderSoftwareUpdateState.UpToDate,
        tag = tag,
        capabilities = capabilities.toPublicReaderCapabilities(),
    )
}

/**
 * The status carries no percentage, so each status maps to a fixed charge. LowLevel gives 10,
 * while NotCharging and Charging both give 50 and differ only in isCharging.
 */
internal fun BatteryStatus.toBatteryInfo(): BatteryInfo = when (this) {
    BatteryStatus.LowLevel -> BatteryInfo(chargePercent = 10, isCharging = false)
    BatteryStatus.NotCharging -> BatteryInfo(chargePercent = 50, isCharging = false)
    BatteryStatus.Charging -> BatteryInfo(chargePercent = 50, isCharging = true)
}

/**
 * One-to-one mapping of the three public modes onto the offline API's modes.
 */
internal fun PaymentProcessingMode.toProcessingMode(): ProcessingMode = when (this) {
    PaymentProcessingMode.Online -> ProcessingMode.ONLINE
    PaymentProcessingMode.Offline -> ProcessingMode.OFFLINE
    PaymentProcessingMode.Automatic -> ProcessingMode.AUTO
}
