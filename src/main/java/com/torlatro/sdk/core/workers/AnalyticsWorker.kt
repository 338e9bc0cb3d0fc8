/*
 * Runs as a WorkManager job that reads the pending analytics records, posts them together and
 * removes as many as were sent once the endpoint accepts them.
 */
package com.torlatro.sdk.core.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.torlatro.sdk.analytics.AnalyticsStore
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.commons.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Uploads every kept analytics record in one POST (a JSON array) to the reports endpoint; records
 * are dropped once the endpoint accepts them, and a failure retries later.
 */
class AnalyticsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val store = AnalyticsStore(applicationContext)
        val records = store.pending()
        // With nothing pending, the job succeeds without sending a request.
        if (records.isEmpty()) return Result.success()
        // Records are joined as they are stored, so each must already be a JSON value; the debug
        // flag in the input data picks the reports URL.
        val request = Request.Builder()
            .url(Herd.reportsUrl(inputData.getBoolean("torlatro.analytics.debug", false)))
            .post(records.joinToString(",", "[", "]").toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            OkHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Removes as many records as were sent in this request.
                    store.remove(records.size)
                    Result.success()
                } else {
                    Log["Analytics"].w("Upload of ${records.size} records refused: ${response.code}")
                    // A non-2xx answer leaves the records in place and asks WorkManager to run the
                    // job again later.
                    Result.retry()
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught here; it too keeps the records and retries.
            Log["Analytics"].w("Upload of ${records.size} records failed", e)
            Result.retry()
        }
    }
}
