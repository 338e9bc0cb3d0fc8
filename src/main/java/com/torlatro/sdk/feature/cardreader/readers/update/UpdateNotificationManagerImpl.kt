/*
 * Maps the observer's Updating value to a state: null gives Inactive, and anything else gives
 * Active with a notification builder for that progress. Every change passes through mutate, which
 * first mirrors the new state into notificationState and then runs the side effects. It publishes
 * the worker on the first Active, posts the notification on each Active, and unpublishes on
 * Inactive.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * While a reader is updated, keeps the update worker running (it shows the notification in the
 * foreground) and refreshes the notification's progress.
 */
internal class UpdateNotificationManagerImpl(
    private val factory: NotificationFactory,
    private val manager: NotificationManagerWrapper,
    private val linker: UpdateNotificationWorkerLinker,
    stateObserver: UpdateNotificationStateObserver,
    loop: EventsLoop,
) : UpdateNotificationManager {

    /**
     * A StateFlow copy of state for coroutine collectors; only mutate sets it.
     */
    private val _notificationState = MutableStateFlow<UpdateNotificationManager.State>(UpdateNotificationManager.State.Init)
    override val notificationState: StateFlow<UpdateNotificationManager.State> = _notificationState

    override val state = MutableState.create<UpdateNotificationManager.State>(UpdateNotificationManager.State.Init, ::mutate)

    private val updatingObserver = StateObserver<UpdateNotificationStateObserver.Updating?> { updating ->
        state.update {
            if (updating == null) UpdateNotificationManager.State.Inactive
            else UpdateNotificationManager.State.Active(updating.tag, factory.create(updating.progress))
        }
    }

    init {
        stateObserver.state.addObserver(updatingObserver, loop)
    }

    private fun mutate(old: UpdateNotificationManager.State, new: UpdateNotificationManager.State) {
        _notificationState.value = new
        when (new) {
            is UpdateNotificationManager.State.Active -> {
                // Publishes only when entering Active, so progress updates repost the notification
                // without publishing the worker again.
                if (old !is UpdateNotificationManager.State.Active) linker.action(UpdateNotificationWorkerLinker.Action.Publish)
                // Every Active state uses the same NOTIFICATION_ID, so each post replaces the
                // previous notification.
                manager.notify(NOTIFICATION_ID, new.notification)
            }
            is UpdateNotificationManager.State.Inactive -> linker.action(UpdateNotificationWorkerLinker.Action.Unpublish)
            is UpdateNotificationManager.State.Init -> Unit
        }
    }
}
