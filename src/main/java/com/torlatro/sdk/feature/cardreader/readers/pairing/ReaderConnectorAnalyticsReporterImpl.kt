/*
 * Turns each change of the pairing screen's ReaderSettings state into "CardReader/Pairing"
 * analytics events. report receives the previous and new state and runs a fixed series of
 * independent transition checks. For each match it calls dispatch, which builds a Gdp.Event whose
 * JSON payload always carries a fixed SDK version string and the session id, plus optional reader
 * type, reason, device details, direct-pair type and UI mode. Several checks can match one call,
 * so one transition may emit more than one event, in the order the checks appear.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.json.JSONObject

/**
 * sessionId is a fixed constructor value, so every event from one instance carries the same
 * session id.
 */
internal class ReaderConnectorAnalyticsReporterImpl(
    private val sessionId: String,
    private val readerTypeProvider: (ReaderModel) -> String,
    private val analytics: Analytics,
):ReaderConnectorAnalyticsReporter{
    /**
     * Each optional argument adds its keys only when it is non-null (or, for reportUiMode, true),
     * so absent fields are left out of the payload instead of being written as null.
     */
    private fun dispatch(
        action: String,
        page: String,
        model: ReaderModel? = null,
        reason: String? = null,
        device: Device? = null,
        directlyPairType: DirectPairType? = null,
        reportUiMode: Boolean = false
    ) = analytics.dispatch(
        Gdp.Event(
            domain = "CardReader",
            subdomain = "Pairing",
            action = action,
            page = page,
            payload = JSONObject().apply {
                put("sdkVersionV2", "2.52.0")
                put("sessionId", sessionId)

                model?.let {
                    // readerType is whatever the injected provider maps the model to, not the
                    // model's own name.
                    put("readerType", readerTypeProvider(it))
                }
                reason?.let {
                    put("reason", it)
                }
                device?.let {
                    put("name", it.name)
                    put("rssi", it.rssi.toLong())
                    // Colour and power state are written as fixed strings produced by the two
                    // extensions below.
                    put("color", it.toReaderColorDescription())
                    put("powerState", it.toPowerStateDescription())
                }
                directlyPairType?.let{
                    put("directPairType", it)
                }
                if(reportUiMode){
                    // Only calls that pass reportUiMode = true get the "uiMode" key, so the
                    // advertising-stop, help, Bluetooth and direct-pair events have no such key.
                    put("uiMode", "Headful")
                }
            }
        )
    )
    private fun Device.toPowerStateDescription(): String {
        return if(this.isPowerOn) {
            "ON"
        } else {
            "OFF"
        }
    }

    private fun Device.toReaderColorDescription(): String {
        // The when is used as an expression with no else branch, so every ReaderColor must be
        // mapped here or the code will not compile; Unknown is sent as an empty string.
        return when (color) {
            ReaderColor.Unknown -> ""
            ReaderColor.White -> "LIGHT"
            ReaderColor.Black -> "DARK"
            ReaderColor.Ocean -> "OCEAN"
        }
    }

    /**
     * On the first report old is null, so every "old !is X" check passes and every "old is X"
     * check fails, and only entry events can fire; the checks are separate ifs, not else-if.
     */
    override fun report(old: ReaderSettings.State?, state: ReaderSettings.State){

        if(old !is ReaderSettings.State.SelectModel && state is ReaderSettings.State.SelectModel){
            dispatch("ViewedWizard", "Wizard", reportUiMode = true)
        }

        // When scanning starts from SelectModel or StartPairingMode, this click event goes out
        // first, and the ViewedScanning check below also fires in the same call because old is not
        // Scanning.
        if(old is ReaderSettings.State.SelectModel && state is ReaderSettings.State.Scanning){
            dispatch("ClickedStartScanning", "Scanning", state.model, reportUiMode = true)
        }

        if(old is ReaderSettings.State.StartPairingMode && state is ReaderSettings.State.Scanning){
            dispatch("ClickedStartScanning", "Scanning", state.model, reportUiMode = true)
        }

        if(old !is ReaderSettings.State.Scanning && state is ReaderSettings.State.Scanning){
            dispatch("ViewedScanning", "Scanning", state.model, reportUiMode = true)
        }
        // Example: old devices [A on] and new devices [A off, B on] send only A, because its power
        // flag changed and firstOrNull stops at the first match; a device that drops out of the
        // list sends nothing.
        if(old is ReaderSettings.State.Scanning && state is ReaderSettings.State.Scanning){
            // Report the first device that is new or whose power state changed since the previous scan
            state.devices.firstOrNull {new ->
                old.devices.none {old -> old.address == new.address && new.isPowerOn == old.isPowerOn }
            }?.let { newlyFoundDevice ->
                dispatch("FoundDevice", "Scanning", state.model, device = newlyFoundDevice)
            }
        }
        // Leaving Scanning for bond checking, pairing mode or model loading is reported with the
        // reason "Cancelled", and the model is read from old because the new state is not used
        // here.
        if (old is ReaderSettings.State.Scanning
            && (state is ReaderSettings.State.CheckingBondStatus
                || state is ReaderSettings.State.StartPairingMode
                || state is ReaderSettings.State.LoadingModels)
        ) {
            dispatch(
                action = "ExitedScanning",
                page = "Scanning",
                model = old.model,
                reason = "Cancelled",
                reportUiMode = true
            )
        }

        // Only the step from CheckingBondStatus to Bonding counts as bonding started; entering
        // Bonding from any other state sends nothing.
        if(old is ReaderSettings.State.CheckingBondStatus && state is ReaderSettings.State.Bonding){
            dispatch("ViewedBondingStarted", "Bonding", model = state.model, directlyPairType = state.directlyPairType, reportUiMode = true)
        }
        if(old !is ReaderSettings.State.ConfirmCode && state is ReaderSettings.State.ConfirmCode){
             dispatch("ViewedConfirmCode", "Bonding", model = state.model, directlyPairType = state.directlyPairType, reportUiMode = true)
        }

        if(old is ReaderSettings.State.ConfirmCode && state is ReaderSettings.State.ConfirmCodeOnReader){
            dispatch("ClickedConfirmOnPhone", "Bonding", model = state.model, directlyPairType = state.directlyPairType, reportUiMode = true)
       }
        if(old is ReaderSettings.State.ConfirmCodeOnReader && state is ReaderSettings.State.FinalizingBonding){
            dispatch("ClickedConfirmOnReader", "Bonding", model = state.model, directlyPairType = state.directlyPairType, reportUiMode = true)
        }

        if(old !is ReaderSettings.State.FinalizingBonding && state is ReaderSettings.State.FinalizingBonding){
            dispatch("ViewedBondingFinalizing", "Bonding", model = state.model, directlyPairType = state.directlyPairType, reportUiMode = true)
        }

        if(old !is ReaderSettings.State.AdvertisingStopNeeded && state is ReaderSettings.State.AdvertisingStopNeeded){
            dispatch("ViewedAdvertisingStopNeeded", "Bonding", model = state.model, directlyPairType = state.directlyPairType)
        }

        if(old !is ReaderSettings.State.BondSuccess && state is ReaderSettings.State.BondSuccess){
            // BondSuccess carries its model inside info, unlike the other bonding states.
            dispatch(
                action = "ViewedBondingFinished",
                page = "Bonding",
                model = state.info.model,
                directlyPairType = state.directlyPairType,
                reportUiMode = true,
            )
        }
        if(old !is ReaderSettings.State.BondFailed && state is ReaderSettings.State.BondFailed){
            // The when is an expression over every ReaderBonder.Error value, so a new error kind
            // will not compile until it is given a reason string here.
            val reason = when(state.error){
                ReaderBonder.Error.Cancelled -> "Canceled"
                ReaderBonder.Error.Failed -> "Failed"
                ReaderBonder.Error.TransportError -> "TransportError"
                ReaderBonder.Error.InvalidHardware -> "HardwareError"
                ReaderBonder.Error.CodeRejected -> "CodeRejected"
                ReaderBonder.Error.ConfirmCodeTimeout -> "Timeout"
                ReaderBonder.Error.InvalidPublicKey -> "InvalidPublicKey"
                ReaderBonder.Error.InvalidNonce -> "InvalidNonce"
                ReaderBonder.Error.NoEncryption -> "NoEncryption"
            }
            dispatch("ViewedBondingFailed","Bonding", state.model, reason, directlyPairType = state.directlyPairType, reportUiMode = true)
        }

        if(old !is ReaderSettings.State.Info && state is ReaderSettings.State.Info){
            dispatch("ViewedHelpView", "HelpView")
        }

        if(old !is ReaderSettings.State.BluetoothDisabled && state is ReaderSettings.State.BluetoothDisabled){
            dispatch("ViewedBluetoothDisabled", "Permissions")
        }

        if(old !is ReaderSettings.State.DirectPairScanning && state is ReaderSettings.State.DirectPairScanning){
            // Direct-pair states carry both the model and the pair type inside directPair.
            dispatch("ViewedDirectPair", "DirectPair", state.directPair.model, directlyPairType = state.directPair.type)
        }

        if(old !is ReaderSettings.State.DirectPairFailed && state is ReaderSettings.State.DirectPairFailed){
            dispatch("ViewedDirectPairFailed", "DirectPair", state.directPair.model, directlyPairType = state.directPair.type)
        }
        }


}
