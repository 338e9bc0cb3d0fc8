/*
 * Holds the process-wide USB feature state and switches which USB-attached activity components the
 * host package exposes. onUserConfigReady stores the wired direct pair choice and at once toggles
 * the first-generation and headless activities. It then watches the user config on the background
 * events loop. Each non-null set of beta features is published into betaFeatures and re-decides
 * whether the V2 activity is enabled. create() hands out one cached UsbFeatureManagerImpl that
 * reads the same betaFeatures flow, so calls made before any config arrives see an empty set.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The impl checks this same string as a literal, so a rename must change both places.
 */
private const val FEATURE_USB_TRANSPORT_V2 = "payments-sdk-android-cardreader-usb-transport-v2"
private const val FEATURE_PAIRING_SKIP_CONFIRMATION_BLACKLIST = "payments-sdk-android-reader-skip-confirmation-bl"
private const val BASE_PACKAGE_NAME_USB = "com.torlatro.sdk.feature.cardreader.ui.readers.usb"

@Suppress("TooManyFunctions", "DeferredResultUnused")
internal interface UsbFeatureManager {
    companion object {
        /**
         * Filled on the first create() call and returned unchanged by every later call.
         */
        private var usbFeatureManager: UsbFeatureManager? = null
        var wiredDirectPair = true
        /**
         * Until a user config with non-null beta features arrives this stays empty, so the impl
         * sees no V2 flag and no blacklist entry.
         */
        internal val betaFeatures = MutableStateFlow(emptySet<String>())

        /**
         * Synchronized so that two threads calling for the first time still build a single impl.
         */
        @Synchronized
        fun create(): UsbFeatureManager =
            usbFeatureManager ?: UsbFeatureManagerImpl(
                betaFeatures = betaFeatures,
                ioDispatcher = Dispatchers.IO,
            ).also { usbFeatureManager = it }

        /**
         * Called when the user config is ready
         */
        fun onUserConfigReady(context: Context, userConfig: State<UserConfig?>, wiredDirectPair: Boolean) {
            this.wiredDirectPair = wiredDirectPair

            configureWiredDirectPair(context, wiredDirectPair)

            // Register observer to listen for beta features
            userConfig.addObserver(
                object : StateObserver<UserConfig?> {
                    override fun onNext(state: UserConfig?) {
                        // A null config or null feature set leaves both the flow and the V2
                        // component as they were.
                        state?.betaFeatures?.let { betaFeatures ->
                            this@Companion.betaFeatures.value = betaFeatures
                            // Uses the wiredDirectPair captured by this call, not the companion
                            // field, which a later call may overwrite.
                            configureWiredDirectPairV2(context, betaFeatures, wiredDirectPair)
                        }
                    }
                },
                EventsLoop.background
            )
        }

        /**
         * When [enable] is true, ReaderUsbDeviceAttachedActivity is enabled and
         * HeadlessReaderUsbDeviceAttachedActivity is disabled, otherwise the other way round
         */
        private fun configureWiredDirectPair(context: Context, enable: Boolean) {
            val packageManager = context.packageManager
            val componentNameV1 = ComponentName(context.packageName, "$BASE_PACKAGE_NAME_USB.ReaderUsbDeviceAttachedActivity")
            val componentNameHeadless = ComponentName(context.packageName, "$BASE_PACKAGE_NAME_USB.HeadlessReaderUsbDeviceAttachedActivity")

            // Exactly one of the two activities is enabled at a time. For example, enable = false
            // disables ReaderUsbDeviceAttachedActivity and enables the headless one.
            if (enable) {
                setComponentEnabled(packageManager, componentNameV1, true)
                setComponentEnabled(packageManager, componentNameHeadless, false)
            } else {
                setComponentEnabled(packageManager, componentNameV1, false)
                setComponentEnabled(packageManager, componentNameHeadless, true)
            }
        }

        /**
         * V2ReaderUsbDeviceAttachedActivity should only be enabled if the beta-flag
         * [FEATURE_USB_TRANSPORT_V2] is enabled and if wiredDirectPair is desired
         */
        internal fun configureWiredDirectPairV2(context: Context, betaFeatures: Set<String>, wiredDirectPair: Boolean) {
            val packageManager = context.packageManager
            val componentNameV2 = ComponentName(context.packageName, "$BASE_PACKAGE_NAME_USB.V2ReaderUsbDeviceAttachedActivity")
            // Example: features {FEATURE_USB_TRANSPORT_V2} with wiredDirectPair true enables the
            // activity; an empty set or wiredDirectPair false disables it.
            setComponentEnabled(packageManager, componentNameV2, betaFeatures.contains(FEATURE_USB_TRANSPORT_V2) && wiredDirectPair)
        }

        private fun setComponentEnabled(packageManager: PackageManager, componentNameV1: ComponentName, enable: Boolean) {
            try {
                // DONT_KILL_APP changes the component state without stopping the running app
                // process.
                packageManager.setComponentEnabledSetting(
                    componentNameV1,
                    if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (ex: IllegalArgumentException) {
                // Ignored
            }
        }
    }

    /**
     * If the [FEATURE_USB_TRANSPORT_V2] feature flag is enabled
     */
    val usbTransportFeatureV2: StateFlow<Boolean>

    /**
     * True if the [FEATURE_PAIRING_SKIP_CONFIRMATION_BLACKLIST] flag is not set, ie. skipping
     * the pairing confirmation is not blacklisted
     */
    val skipConfirmationOnPairing: StateFlow<Boolean>
}
