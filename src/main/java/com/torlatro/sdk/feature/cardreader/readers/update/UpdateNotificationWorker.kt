/*
 * Runs as a WorkManager coroutine worker that keeps the card reader update notification in the
 * foreground. It collects the manager's notification state flow and, for each Active state, moves
 * itself to the foreground with that notification under one fixed id. It returns success only when
 * the flow completes, and it logs any IllegalStateException and returns failure.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.NonFatalException
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import java.util.concurrent.CancellationException

/**
 * Background worker, responsible for showing notification when a card reader update is active.
 */
internal class UpdateNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Looked up lazily, so the global context is first queried inside doWork rather than when
     * WorkManager constructs the worker.
     */
    private val updateNotificationManager: UpdateNotificationManager by lazy {
        TorlatroGlobalContext.get(KeyTag(UpdateNotificationManager::class.java), null)
    }

    override suspend fun doWork(): Result = try {
        observeNotificationState()
        Result.success()
    } catch (e: IllegalStateException) {
        // java.util.concurrent.CancellationException extends IllegalStateException, so without
        // this rethrow a cancellation would be caught and reported as a failure instead of
        // propagating.
        if (e is CancellationException) throw e
        val message = "UpdateNotificationWorker - ${e.message}"
        Log.NotificationWorker.e(message, NonFatalException("UpdateNotificationWorker", message, e))
        Result.failure()
    }

    /**
     * collect suspends until the flow completes, so the worker keeps running while states arrive.
     * Each Active state calls setForeground again with the same id, which replaces the shown
     * notification; other states leave it unchanged.
     */
    private suspend fun observeNotificationState(): Nothing = updateNotificationManager.notificationState.collect { state ->
        when (state) {
            is UpdateNotificationManager.State.Active -> showNotification(state.notification.build())
            else -> {}
        }
    }

    private suspend fun showNotification(notification: Notification) = setForeground(
        when {
            // From Android 14 on, a foreground service type must be given; older versions use the
            // two-argument constructor.
            SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE -> ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )

            else -> ForegroundInfo(NOTIFICATION_ID, notification)
        }
    )
}
