/*
 * Declares the manager that exposes update notification state as both a StateFlow and an SDK
 * State. That state is Init, Inactive, or Active with a tag and the builder to post. The factory
 * builds a state observer over the readers manager, the system notification wrapper and a worker
 * linker. It passes these to UpdateNotificationManagerImpl, and EventsLoop.readers goes to both
 * the observer and the implementation.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import kotlinx.coroutines.flow.StateFlow

internal interface UpdateNotificationManager {
    val notificationState: StateFlow<State>
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        internal class Active(
            internal val tag: String,
            internal val notification: NotificationBuilder,
        ) : State()

        object Inactive : State()
        object Init : State()
    }

    companion object {
        operator fun invoke(
            context: Context,
            readersManager: ReadersManager,
            notificationFactory: NotificationFactory,
        ): UpdateNotificationManager {
            val readers = EventsLoop.readers
            val stateObserver = UpdateNotificationStateObserver(readersManager, readers)
            val manager = NotificationManagerWrapper.invoke(context)
            val linker = UpdateNotificationWorkerLinker(context)
            return UpdateNotificationManagerImpl(notificationFactory, manager, linker, stateObserver, readers)
        }
    }
}
