/*
 * Declares the actions that start or stop the update notification worker. Its factory wires the
 * default implementation to a WorkManager wrapper built from the given context.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context

/**
 * Starts and stops [UpdateNotificationWorker] in response to published actions.
 */
internal interface UpdateNotificationWorkerLinker {

    sealed class Action {
        object Publish : Action()
        object Unpublish : Action()
    }

    fun action(action: Action)

    companion object {
        // Each call builds a new linker with its own state, so separate instances track Publish
        // and Unpublish independently.
        operator fun invoke(context: android.content.Context): UpdateNotificationWorkerLinker =
            UpdateNotificationWorkerLinkerImpl(WorkManagerWrapperImpl(context))
    }
}
