/*
 * Keeps the most recent payment records in memory, at most ten, oldest first, and drops the oldest
 * as new ones arrive. Every method is synchronized on the instance, so saves and reads from
 * different threads do not interleave.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.paypal

import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackPaymentRecord

internal class SmartOfflineResultStorage {

    private val MAX_RESULT_HISTORY = 10

    private val resultHistory = mutableListOf<SmartOfflineFallbackPaymentRecord>()

    @Synchronized
    internal fun save(result: SmartOfflineFallbackPaymentRecord) {
        resultHistory.add(result)
        while (resultHistory.size > MAX_RESULT_HISTORY) {
            resultHistory.removeAt(0)
        }
    }

    @Synchronized
    internal fun clearResults() {
        resultHistory.clear()
    }

    /**
     * Filters on end time against a cutoff of now minus the window in seconds. At now 1,000,000 ms
     * with a 300 s window, only records ending after 700,000 ms count. Returns the newest numItems
     * of those, or null when fewer exist.
     */
    @Synchronized
    fun getLatest(
        lookBackWindow: Long,
        numItems: Long
    ): List<SmartOfflineFallbackPaymentRecord>? {
        val timeNow = System.currentTimeMillis()
        val cutoff = timeNow - (lookBackWindow * 1000)

        val recordsInLookbackWindow = resultHistory.filter { it.endTime > cutoff }

        val resultList = recordsInLookbackWindow.takeLast(numItems.toInt())
        return if (resultList.size == numItems.toInt()) {
            resultList
        } else {
            null
        }
    }

    @Synchronized
    fun getResults(numResults: Int? = null): List<SmartOfflineFallbackPaymentRecord> =
        if (numResults != null) {
            resultHistory.takeLast(numResults)
        } else {
            resultHistory.toList()
        }
}
