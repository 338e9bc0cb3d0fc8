/*
 * Wraps WorkManager for the single update notification worker, enqueueing and cancelling it as
 * unique work under one name.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

internal class WorkManagerWrapperImpl(context: Context) : WorkManagerWrapper {
    override val workManager: WorkManager = WorkManager.getInstance(context)

    /**
     * Built once per wrapper and passed to every enqueue call.
     */
    private val workRequest = OneTimeWorkRequest.Builder(UpdateNotificationWorker::class.java)
        .build()

    override fun enqueueWork() {
        // KEEP leaves any unfinished work under this name in place, so a second enqueue is ignored
        // while the worker is still queued or running.
        workManager.enqueueUniqueWork(WORK_NAME_UPDATE_NOTIFICATION, ExistingWorkPolicy.KEEP, workRequest)
    }

    override fun cancelWork() {
        workManager.cancelUniqueWork(WORK_NAME_UPDATE_NOTIFICATION)
    }
}
