package com.torlatro.sdk.analytics

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Records waiting for upload, one JSON object a line in a private file, shared by Analytics and
 * AnalyticsWorker.
 */
internal class AnalyticsStore(context: Context) {
    private val file = File(context.filesDir, FILE_NAME)

    fun add(records: List<JSONObject>) = synchronized(LOCK) {
        file.appendText(records.joinToString("") { "$it\n" })
    }

    fun pending(): List<String> = synchronized(LOCK) {
        if (file.exists()) file.readLines() else emptyList()
    }

    /**
     * Drops the first count records (those uploaded); records added since stay.
     */
    fun remove(count: Int) = synchronized(LOCK) {
        file.writeText(file.readLines().drop(count).joinToString("") { "$it\n" })
    }

    private companion object {
        const val FILE_NAME = "torlatro-analytics.jsonl"
        val LOCK = Any()
    }
}
