/*
 * Defines the contract for checking whether the device meets the requirements for offline card
 * payments, answering with either Ok or a DeviceNotSupported failure reason. Code inside the
 * module gets an instance through create, which builds an OfflineAttestationImpl from the given
 * context, platform and environment.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.attestation

import android.content.Context
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.meta.Platform

interface OfflineAttestation {

    fun isDeviceSupported(): Result

    sealed class Result {
        object Ok : Result()
        class Failed(val reason: OfflineCardFailureReason.DeviceNotSupported) : Result()
    }

    companion object {
        internal fun create(
            context: Context,
            platform: Platform,
            environment: Environment,
        ): OfflineAttestation = OfflineAttestationImpl(
            context = context,
            platform = platform,
            environment = environment,
        )
    }
}
