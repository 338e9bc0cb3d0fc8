/*
 * Turns payment events, offline payment events, pairing states and reader objects into Datadog
 * action names and string attribute maps, then sends them through DatadogUtil.trackDataDogAction.
 * Action names come from the private reified toDatadogEventName, which joins the static receiver
 * type's simple name with the runtime subclass path. Payment events may add a step suffix to that
 * name. The DiscoveredReader and PairedReader attribute builders supply the maps for the pairing,
 * paired-readers and forget actions.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.OfflinePaymentEvent
import com.torlatro.sdk.PaymentEvent
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.DiscoveredReader
import com.torlatro.sdk.headless.readers.PairedReader
import com.torlatro.sdk.headless.readers.PairedReaders
import com.torlatro.sdk.headless.readers.PairingState

/**
 * The suffix is the step's name for ConnectingToReader and ProcessingPayment, but the step's
 * runtime class simple name for Gratuity, Pin and Offline. For example, a ConnectingToReader whose
 * step name is X yields "PaymentEvent.ConnectingToReader.X".
 */
fun PaymentEvent.toDatadogActionName(): String {
    val eventName = this.toDatadogEventName()
    val subEventName = when (this) {
        is PaymentEvent.ConnectingToReader -> step.name
        is PaymentEvent.ProcessingPayment -> step.name
        is PaymentEvent.Gratuity -> step::class.simpleName
        is PaymentEvent.Pin -> step::class.simpleName
        is PaymentEvent.Offline -> step::class.simpleName
        else -> null
    }

    // A null suffix leaves the bare event name, whether the event is an unlisted type or the
    // step's class is anonymous and has no simple name.
    return subEventName?.let { "$eventName.$it" } ?: eventName
}

fun OfflinePaymentEvent.toDatadogActionName(): String {
    return this.toDatadogEventName()
}

/**
 * Returns null for events with no listed case, and for PresentCard when it has no tip amount, so
 * those actions are tracked without attributes.
 */
fun PaymentEvent.toDatadogAttributes(): Map<String, String>? {
    return when (this) {
        is PaymentEvent.PresentCard -> tipAmount?.let { mapOf("selectedGratuity" to it.toString()) }
        is PaymentEvent.CardPresented -> mapOf("entryMode" to details.entryMode.name)
        is PaymentEvent.Failed -> mapOf("reason" to failureReason.toString())
        is PaymentEvent.Offline -> mapOf("detail" to step.toString())
        is PaymentEvent.FinalizePayment.ReaderFinalizationFailed -> mapOf("reason" to reason.name)
        else -> null
    }
}


fun PairingState.toDatadogActionName(): String {
    return this.toDatadogEventName()
}

/**
 * Only the first reader's attributes are sent, even when several are paired; an empty list sends
 * nothing at all.
 */
internal fun PairedReaders.trackDatadogAction(datadogUtil: DatadogUtil) {
    if (readers.isEmpty()) {
        return
    }

    val reader = readers.firstOrNull()
    val sdkPluginAttributes = reader?.toDatadogAttributes()
    datadogUtil.trackDataDogAction("PairedReaders.Updated", sdkPluginAttributes)
}

internal fun PaymentEvent.trackDatadogAction(datadogUtil: DatadogUtil) {
    val attributes = toDatadogAttributes()
    datadogUtil.trackDataDogAction(toDatadogActionName(), attributes)
}

internal fun OfflinePaymentEvent.trackDatadogAction(datadogUtil: DatadogUtil) {
    datadogUtil.trackDataDogAction(toDatadogActionName())
}

internal fun PairingState.trackDatadogAction(datadogUtil: DatadogUtil, reader: DiscoveredReader) {
    val attributes = reader.toDatadogAttributes()
    datadogUtil.trackDataDogAction(toDatadogActionName(), attributes)
}

internal fun PairedReader.trackDatadogForgetAction(datadogUtil: DatadogUtil) {
    val sdkPluginAttributes = toDatadogAttributes()
    datadogUtil.trackDataDogAction("ReaderSettings.Forget", sdkPluginAttributes)
}

internal fun Set<ConnectionType>.trackDatadogDiscoveryStartedAction(datadogUtil: DatadogUtil) {
    val connectionTypeString = joinToString(",") { it.name }
    val sdkPluginAttributes = mapOf("connectionTypes" to connectionTypeString)
    datadogUtil.trackDataDogAction("DiscoverySession.Started", sdkPluginAttributes)
}

/**
 * The five fixed keys are always present, while "address" is added only when it is non-null.
 */
fun DiscoveredReader.toDatadogAttributes(): Map<String, String> {
    val sdkPluginAttributes = mutableMapOf(
        "id" to id.toString(),
        "name" to name,
        "readerModel" to model.name,
        "readerColor" to color.name,
        "connectionType" to connectionType.name,
    )

    address?.let { sdkPluginAttributes["address"] = it }
    return sdkPluginAttributes
}

/**
 * Uses "model" and "color" keys, not the "readerModel" and "readerColor" used for discovered
 * readers. A missing serialNumber or battery is written as an empty string, while the three
 * version keys are left out when null.
 */
fun PairedReader.toDatadogAttributes(): Map<String, String> {
    val sdkPluginAttributes = buildMap<String, String> {
        put("id", id.toString())
        put("name", name)
        put("model", model.name)
        put("color", color.name)
        put("serialNumber", serialNumber ?: "")
        put("connectionType", connectionType.name)
        put("state", state.toString())
        paVersion?.let { put("paVersion", it) }
        firmwareVersion?.let { put("firmwareVersion", it) }
        bluetoothVersion?.let { put("bluetoothVersion", it) }
        put("battery", battery?.toString() ?: "")
        put("update", update::class.simpleName ?: "")
    }
    return sdkPluginAttributes
}

// Builds "<T simple name>.<subclass path relative to T>", falling back to T's simple name.
private inline fun<reified T: Any> T.toDatadogEventName(): String {
    // Because T is the static type at the call site, a ReaderFinalizationFailed event called as a
    // PaymentEvent strips the "…PaymentEvent." prefix, leaving
    // "FinalizePayment.ReaderFinalizationFailed", and yields
    // "PaymentEvent.FinalizePayment.ReaderFinalizationFailed".
    val className = T::class.simpleName
    // An anonymous or local runtime class has no qualified name, so only T's simple name is
    // returned, or "" if that is also null.
    return this::class.qualifiedName?.removePrefix(T::class.qualifiedName + ".")
        ?.let { "$className.$it" }
        ?: className ?: ""
}
