/*
 * Enum whose toString gives an upper snake case label, e.g. ONLINE_PIN for OnlinePin, unlike
 * name().
 */
package com.torlatro.sdk.feature.cardreader.payment

public enum class Cvm {
    Unknown,
    OnlinePin,
    OfflinePin,
    Signature,
    NoCvm,
    OnDevice;

    override fun toString(): String {
        return when (this) {
            Unknown -> "UNKNOWN"
            OnlinePin -> "ONLINE_PIN"
            OfflinePin -> "OFFLINE_PIN"
            Signature -> "SIGNATURE"
            NoCvm -> "NO_CVM"
            OnDevice -> "ON_DEVICE"
        }
    }
}
