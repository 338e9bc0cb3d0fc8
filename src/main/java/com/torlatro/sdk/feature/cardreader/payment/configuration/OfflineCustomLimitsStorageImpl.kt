package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits

/**
 * Stores custom offline limits per user in a private SharedPreferences file, as one long entry per
 * limit under keys suffixed with the user id. A read returns limits only when both entries are
 * present, a write skips limits that fail validate, and a reset removes both entries.
 */
class OfflineCustomLimitsStorageImpl(context: Context) : OfflineCustomLimitsStorage {

    private val prefs: SharedPreferences = context.getSharedPreferences("zalsaVel-SDK-Offline-Custom-Limits", Context.MODE_PRIVATE)

    /**
     * For user u1 the keys are per-tx-amount-limit-u1 and total-amount-limit-u1.
     */
    private fun getPerTxAmountLimitKey(userId: String) = "per-tx-amount-limit-$userId"

    private fun getTotalAmountLimitKey(userId: String) = "total-amount-limit-$userId"

    // -1 marks a limit that has not been stored
    override fun getOfflineCustomLimits(userId: String): OfflinePaymentLimits? {
        val maxTransactionAmount = prefs.getLong(getPerTxAmountLimitKey(userId), -1L)
        val maxTotalAmount = prefs.getLong(getTotalAmountLimitKey(userId), -1L)
        val offlineLimits = OfflinePaymentLimits(
            maxTransactionAmount = maxTransactionAmount,
            maxTotalAmount = maxTotalAmount
        )
        // If either key is absent, its -1 default survives and null is returned, so a half-stored
        // pair counts as unset; a stored value of -1 would also read as unset.
        return offlineLimits.takeIf { maxTransactionAmount != -1L && maxTotalAmount != -1L }
    }

    override fun setOfflineCustomLimits(userId: String, limits: OfflinePaymentLimits) {
        // Invalid limits are dropped without notice, and any pair already stored stays as it was.
        if (!limits.validate()) return

        // Both values are written in one edit block, so they are committed together.
        prefs.edit {
            putLong(getPerTxAmountLimitKey(userId), limits.maxTransactionAmount)
            putLong(getTotalAmountLimitKey(userId), limits.maxTotalAmount)
        }
    }

    override fun resetOfflineCustomLimits(userId: String) {
        prefs.edit {
            remove(getPerTxAmountLimitKey(userId))
            remove(getTotalAmountLimitKey(userId))
        }
    }
}
