package com.torlatro.sdk.analytics

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.torlatro.sdk.core.workers.analyticsRequest
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformInfo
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

/**
 * Uploads each batch as soon as it is dispatched; uploads queue one after another.
 */
internal class InstantDispatcher private constructor(private val context: Context) : Scheduler {

    override fun schedule() {
        WorkManager.getInstance(context).enqueueUniqueWork(
            ANALYTICS_WORK_UNIQUE_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            analyticsRequest(0, preventRoaming = false, isDebug = false)
        )
    }

    companion object {
        fun create(context: Context): Scheduler = InstantDispatcher(context)
    }
}

/**
 * Uploads once per interval: the first event after an upload starts the wait, and events
 * dispatched meanwhile join the same upload.
 */
internal class JobManagerScheduler(
    private val context: Context,
    private val interval: Long,
    private val unit: TimeUnit,
    private val platformInfo: PlatformInfo,
    private val preventRoaming: Boolean,
    private val isDebug: Boolean
) : Scheduler {

    override fun schedule() {
        // The not-roaming network constraint exists from Nougat on.
        val notRoaming = preventRoaming && platformInfo.isVersionAtLeast(AndroidVersion.Nougat)
        WorkManager.getInstance(context).enqueueUniqueWork(
            ANALYTICS_WORK_UNIQUE_NAME,
            ExistingWorkPolicy.KEEP,
            analyticsRequest(unit.toMillis(interval), notRoaming, isDebug)
        )
    }
}
