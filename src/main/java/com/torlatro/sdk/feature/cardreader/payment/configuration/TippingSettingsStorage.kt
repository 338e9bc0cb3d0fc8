/*
 * Persists each user's tipping choices in one private SharedPreferences file, under keys that
 * combine the setting, readerModel.name and the user UUID. Refund tipping is keyed by the user
 * alone. PaymentConfiguration.deserialize reads these values back to rebuild the settings its
 * serialized form leaves out.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import android.content.SharedPreferences
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * The tipping settings a user chose, per reader model and user; refund tipping is per user.
 * The style is stored as its code: 1 extra, 2 total, 3 percentage.
 */
interface TippingSettingsStorage {
    fun getTippingStyle(readerModel: ReaderModel, userUUID: String): Int?
    fun setTippingStyle(readerModel: ReaderModel, userUUID: String, style: Int)

    /** The stored percentages, or [percentages] when none are stored. */
    fun getTippingPercentages(readerModel: ReaderModel, userUUID: String, percentages: List<Int>): List<Int>
    fun setTippingPercentages(readerModel: ReaderModel, userUUID: String, percentages: List<Int>)

    /** The stored percentages, or null when the user never set any. */
    fun getCustomPercentages(readerModel: ReaderModel, userUUID: String): List<Int>?
    fun isTippingEnabled(readerModel: ReaderModel, userUUID: String): Boolean
    fun setTippingEnabled(readerModel: ReaderModel, userUUID: String, enabled: Boolean)
    fun isRefundTippingEnabled(userUUID: String): Boolean
    fun setRefundTippingEnabled(userUUID: String, enabled: Boolean)

    companion object {
        fun create(context: Context): TippingSettingsStorage = TippingSettingsStorageImpl(context)
    }
}

private class TippingSettingsStorageImpl(context: Context) : TippingSettingsStorage {

    private val prefs: SharedPreferences = context.getSharedPreferences("Tipping-Settings-Storage", Context.MODE_PRIVATE)

    /**
     * For example, key("tipping-style", model M, "u1") is "tipping-style-M-u1". readerModel.name
     * is part of the key, so a model whose name changes no longer finds its stored values.
     */
    private fun key(name: String, readerModel: ReaderModel, userUUID: String) = "$name-${readerModel.name}-$userUUID"

    /**
     * 0 stands for nothing stored, so a stored 0 also reads back as null.
     */
    override fun getTippingStyle(readerModel: ReaderModel, userUUID: String): Int? =
        prefs.getInt(key("tipping-style", readerModel, userUUID), 0).takeIf { it != 0 }

    /**
     * apply writes to disk in the background, and reads on the same prefs see the new value at
     * once.
     */
    override fun setTippingStyle(readerModel: ReaderModel, userUUID: String, style: Int) =
        prefs.edit().putInt(key("tipping-style", readerModel, userUUID), style).apply()

    override fun getTippingPercentages(readerModel: ReaderModel, userUUID: String, percentages: List<Int>) =
        getCustomPercentages(readerModel, userUUID) ?: percentages

    /**
     * Stored comma-joined, so [10, 15, 20] becomes "10,15,20".
     */
    override fun setTippingPercentages(readerModel: ReaderModel, userUUID: String, percentages: List<Int>) =
        prefs.edit().putString(key("tipping-percentages", readerModel, userUUID), percentages.joinToString(",")).apply()

    /**
     * Pieces that are not integers are dropped. An empty list, stored as "", reads back as an
     * empty list rather than null, so it still counts as set.
     */
    override fun getCustomPercentages(readerModel: ReaderModel, userUUID: String): List<Int>? =
        prefs.getString(key("tipping-percentages", readerModel, userUUID), null)
            ?.split(',')?.mapNotNull { it.toIntOrNull() }

    /**
     * Tipping is off until it is enabled for that model and user.
     */
    override fun isTippingEnabled(readerModel: ReaderModel, userUUID: String) =
        prefs.getBoolean(key("tipping-enabled", readerModel, userUUID), false)

    override fun setTippingEnabled(readerModel: ReaderModel, userUUID: String, enabled: Boolean) =
        prefs.edit().putBoolean(key("tipping-enabled", readerModel, userUUID), enabled).apply()

    override fun isRefundTippingEnabled(userUUID: String) = prefs.getBoolean("refund-tipping-enabled-$userUUID", false)

    override fun setRefundTippingEnabled(userUUID: String, enabled: Boolean) =
        prefs.edit().putBoolean("refund-tipping-enabled-$userUUID", enabled).apply()
}
