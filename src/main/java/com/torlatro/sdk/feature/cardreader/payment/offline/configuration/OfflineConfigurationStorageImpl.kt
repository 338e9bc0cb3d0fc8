/*
 * Persists the three offline time limits as Long entries in a private SharedPreferences file. Each
 * entry key joins a fixed prefix with the orgId, so organizations never share entries. On read, -1
 * serves as the absent marker.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.configuration

import android.content.Context

internal class OfflineConfigurationStorageImpl(context: Context) : OfflineConfigurationStorage {

    private val prefs = context.getSharedPreferences("Offline-Configuration-Storage", Context.MODE_PRIVATE)

    private fun getOfflineCacheTTLKey(orgId: String) = "offline-cache-ttl-$orgId"
    private fun getOfflineMaxTimeKey(orgId: String) = "offline-max-time-$orgId"
    private fun getOfflineRetentionTimeKey(orgId: String) = "offline-retention-time-$orgId"

    /**
     * Reads with default -1 and maps it to null, so a missing key and an explicitly stored -1 both
     * return null. The other two getters follow the same pattern.
     */
    override fun getOfflineCacheTTL(orgId: String): Long? {
        prefs.getLong(getOfflineCacheTTLKey(orgId), -1).let { persistedValue ->
            if (persistedValue == -1L) return null else return persistedValue
        }
    }

    override fun getOfflineMaxTime(orgId: String): Long? {
        prefs.getLong(getOfflineMaxTimeKey(orgId), -1).let { persistedValue ->
            if (persistedValue == -1L) return null else return persistedValue
        }
    }

    override fun getOfflineRetentionTime(orgId: String): Long? {
        prefs.getLong(getOfflineRetentionTimeKey(orgId), -1).let { persistedValue ->
            if (persistedValue == -1L) return null else return persistedValue
        }
    }

    /**
     * apply() on the editor updates memory at once and writes to disk asynchronously, so an
     * immediate get already sees the new value. The other two setters do the same.
     */
    override fun setOfflineCacheTTL(orgId: String, cacheTTL: Long) {
        prefs.edit().apply {
            putLong(getOfflineCacheTTLKey(orgId), cacheTTL)
        }.apply()
    }

    override fun setOfflineMaxTime(orgId: String, offlineMaxTime: Long) {
        prefs.edit().apply {
            putLong(getOfflineMaxTimeKey(orgId), offlineMaxTime)
        }.apply()
    }

    override fun setOfflineRetentionTime(orgId: String, retentionTime: Long) {
        prefs.edit().apply {
            putLong(getOfflineRetentionTimeKey(orgId), retentionTime)
        }.apply()
    }

}
