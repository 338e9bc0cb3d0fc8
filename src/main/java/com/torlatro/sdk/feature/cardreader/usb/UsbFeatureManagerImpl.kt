/*
 * Turns the shared beta-feature set into two boolean StateFlows that are collected eagerly on an
 * IO scope for the life of this object. With an empty set, usbTransportFeatureV2 is false and
 * skipConfirmationOnPairing is true.
 */
package com.torlatro.sdk.feature.cardreader.usb

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@Suppress("TooManyFunctions", "DeferredResultUnused")
internal class UsbFeatureManagerImpl(
    ioDispatcher: CoroutineDispatcher,
    betaFeatures: StateFlow<Set<String>>
) : UsbFeatureManager, CoroutineScope {

    /**
     * The Job is never cancelled here, so the eager collectors keep running as long as the scope
     * exists.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher.plus(Job())

    override val usbTransportFeatureV2 = betaFeatures
        .map { it.contains("payments-sdk-android-cardreader-usb-transport-v2") }
        .stateIn(this, SharingStarted.Eagerly, false)

    /**
     * Inverted, so only the presence of the blacklist string turns skipping off.
     */
    override val skipConfirmationOnPairing = betaFeatures
        .map { !it.contains("payments-sdk-android-reader-skip-confirmation-bl") }
        .stateIn(this, SharingStarted.Eagerly, false)
}
