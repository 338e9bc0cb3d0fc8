/*
 * Abstracts WorkManager so the linker can start and cancel the worker.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import androidx.work.WorkManager

internal interface WorkManagerWrapper {
    val workManager: WorkManager
    fun enqueueWork()
    fun cancelWork()
}
