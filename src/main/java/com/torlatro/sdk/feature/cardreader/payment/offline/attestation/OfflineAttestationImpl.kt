/*
 * Decides whether this device may take offline card payments by running platform and
 * system-settings checks in a fixed order and returning the first failure it finds. Each check
 * reads current state through a getter, so the result reflects the settings at the moment
 * isDeviceSupported is called, not when the object was built.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.attestation

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.isForTestingPurpose
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflineDebugger
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform

internal class OfflineAttestationImpl(
    val context: Context,
    private val platform: Platform,
    private val environment: Environment,
) : OfflineAttestation {

    override fun isDeviceSupported(): OfflineAttestation.Result = when {
        // Testing environments skip every device check and return Ok. The exception is when the
        // offline debugger forces attestation, in which case the checks below run just as they do
        // in production.
        environment.isForTestingPurpose() && !OfflineDebugger.offlineDebugger.forceAttestation() -> {
            OfflineAttestation.Result.Ok
        }

        // Only the first failing condition is reported. For example, a device older than Nougat
        // without storage encryption gets AndroidVersionNotSupport, not
        // StorageEncryptionNotActive.
        !platform.info.isVersionAtLeast(AndroidVersion.Nougat) -> OfflineAttestation.Result.Failed(
            OfflineCardFailureReason.DeviceNotSupported.AndroidVersionNotSupport()
        )
        !hasStorageEncrypted -> OfflineAttestation.Result.Failed(
            OfflineCardFailureReason.DeviceNotSupported.StorageEncryptionNotActive()
        )
        !hasAdbDisabled -> OfflineAttestation.Result.Failed(
            OfflineCardFailureReason.DeviceNotSupported.AdbDetected()
        )
        !hasDevOptionsDisabled -> OfflineAttestation.Result.Failed(
            OfflineCardFailureReason.DeviceNotSupported.DeveloperOptionsDetected()
        )
        else -> OfflineAttestation.Result.Ok
    }

    /**
     * Storage counts as encrypted when encryption is active, activating or active per user
     */
    val hasStorageEncrypted
        get() = (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .storageEncryptionStatus
            .let { status ->
                status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
                        status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING ||
                        status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
            }

    /**
     * If the setting is missing, the lookup falls back to 0, which counts as disabled.
     */
    val hasAdbDisabled
        get() = Settings.Secure.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 0

    /**
     * This uses the same default, so an absent developer-settings value is treated as off.
     */
    val hasDevOptionsDisabled
        get() = Settings.Secure.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 0

    val hasMinAndroidVersion
        get() = platform.info.isVersionAtLeast(AndroidVersion.Nougat)
}
