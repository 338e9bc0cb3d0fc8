package com.torlatro.sdk.feature.qrc.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Whether the merchant has QR-code payments switched on on this device, per organization. An
 * activated organization counts as enabled until it is switched off.
 */
class ActivationStorage(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("Qrc-Activation-Storage", Context.MODE_PRIVATE)

    fun isEnabled(orgId: String): Boolean = prefs.getBoolean(orgId, true)

    /**
     * Returns the value stored afterwards, which is the old one when the write fails.
     */
    fun setEnabled(orgId: String, enabled: Boolean): Boolean {
        prefs.edit().putBoolean(orgId, enabled).commit()
        return isEnabled(orgId)
    }
}
