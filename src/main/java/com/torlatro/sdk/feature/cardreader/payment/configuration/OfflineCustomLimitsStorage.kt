/*
 * Declares per-user get, set and reset of custom offline payment limits, with a factory that
 * returns the SharedPreferences-backed implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits

private const val PREF_NAME = "zalsaVel-SDK-Offline-Custom-Limits"
private const val NO_LIMIT = -1L

interface OfflineCustomLimitsStorage {
    fun getOfflineCustomLimits(userId: String): OfflinePaymentLimits?
    fun setOfflineCustomLimits(userId: String, limits: OfflinePaymentLimits)
    fun resetOfflineCustomLimits(userId: String)

    companion object {
        fun create(context: Context): OfflineCustomLimitsStorage = OfflineCustomLimitsStorageImpl(context)
    }
}
