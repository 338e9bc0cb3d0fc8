package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import androidx.annotation.WorkerThread

interface GattTasksExecutor {
    fun schedule(task: () -> Boolean)
    fun shutdown()

    /**
     * Annotated for a worker thread; do not call from the main thread.
     */
    @WorkerThread
    fun executeDelayed(delay: Long, task: () -> Unit)

    fun tryRunNext()
}
