/*
 * Declares per-organization storage for three offline time limits, each a Long keyed by orgId,
 * where getters return Long? and create supplies the SharedPreferences-backed implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.configuration

import android.content.Context

interface OfflineConfigurationStorage {
    fun setOfflineMaxTime(orgId: String, offlineMaxTime: Long)
    fun setOfflineCacheTTL(orgId: String, cacheTTL: Long)
    fun setOfflineRetentionTime(orgId: String, retentionTime: Long)
    fun getOfflineMaxTime(orgId: String): Long?
    fun getOfflineCacheTTL(orgId: String): Long?
    fun getOfflineRetentionTime(orgId: String): Long?

    companion object {
        fun create(context: Context) : OfflineConfigurationStorage {
            return OfflineConfigurationStorageImpl(context)
        }
    }
}
