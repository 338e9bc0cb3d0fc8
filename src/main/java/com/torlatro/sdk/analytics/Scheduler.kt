package com.torlatro.sdk.analytics

import android.content.Context
import com.torlatro.sdk.meta.Platform
import java.util.concurrent.TimeUnit

private const val ANALYTICS_WORK_UNIQUE_NAME = "analytics_work_manager_unique_name"

internal interface Scheduler {
    /**
     * Indicates to the underlying driver to schedule the work or validate if a scheduling is already in place.
     */
    fun schedule()

    companion object {
        /**
         * Scheduler (default) implementation.
         */
        fun create(
            context: Context,
            interval: Long,
            unit: TimeUnit,
            preventRoaming: Boolean = true,
            isDebug: Boolean = false
        ): Scheduler {
            // An interval of zero sends events right away through InstantDispatcher instead of
            // periodic jobs. On that path, preventRoaming and isDebug are not used.
            return if (interval == 0L) {
                InstantDispatcher.create(context)
            } else {
                JobManagerScheduler(
                    context,
                    interval,
                    unit,
                    Platform.info,
                    preventRoaming,
                    isDebug
                )
            }
        }
    }
}
