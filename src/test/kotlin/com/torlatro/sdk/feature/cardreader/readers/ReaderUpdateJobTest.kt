/*
 * Sets up a paired reader whose backend setup carries NECESSARY and two update commands, then goes
 * online and starts the SDK. It checks that the update notification is shown once and that the
 * reader gets the software-update, update and reset commands in order. The reader must come back
 * Ready with the new firmware, and the notification worker must end cancelled after one run.
 */
package com.torlatro.sdk.feature.cardreader.readers

import android.app.Application
import android.app.NotificationManager
import androidx.work.WorkManager
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.readers.update.WORK_NAME_UPDATE_NOTIFICATION
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderUpdateJobTest {

    @Test
    fun `a reader that needs new firmware is updated from the backend under a notification and comes back ready`() = StandInBackend().use { backend ->
        val simulated = SimulatedReader(key = ByteArray(32) { it.toByte() }).also { it.plugIn() }
        // The software-update and reset steps get their own commands so their order can be
        // checked; the other steps share one reply.
        val named = listOf("CONFIGURATION", "DESCRIPTORS_RESPONSE", "INIT_TRANSACTION", "CAPTURE_GRATUITY").associateWith { listOf("0A0100000000") } +
            mapOf("SOFTWARE_UPDATE" to listOf("0C0100000000"), "RESET_DEVICE" to listOf("010000000000"))
        backend.readerSetups[simulated.serial] = StandInBackend.ReaderSetup(listOf("060100000000"), named, "NECESSARY")
        // The two update commands the backend sends for this reader.
        backend.readerUpdates[simulated.serial] = listOf("0B0100000000", "0B0200000000")
        val jobs = ReaderJobs(backend)
        // The network is up before start, so the reader is never left offline.
        jobs.online()
        jobs.start(simulated)
        // Copy-on-write, so the observer can append while the test thread reads.
        val shown = CopyOnWriteArrayList<UpdateNotificationManager.State>()
        jobs.notifications.state.addObserver(StateObserver { state ->
            // The reader installs what it is sent, and reports the new firmware once restarted.
            if (state is UpdateNotificationManager.State.Active) simulated.firmwareVersion = "1.5.0"
            shown += state
        })
        val work = WorkManager.getInstance(jobs.context)
        val notifications = shadowOf(jobs.context.getSystemService(NotificationManager::class.java))
        // The update may already be over when the test looks, so what was shown is searched, not only the last.
        jobs.await { shown.firstOrNull { it is UpdateNotificationManager.State.Active } }
        // Exactly one notification is posted.
        assertEquals(1, notifications.allNotifications.size)
        // single fails if the unique work holds more than one entry.
        fun worker() = work.getWorkInfosForUniqueWork(WORK_NAME_UPDATE_NOTIFICATION).get().single()

        // Up to 60 seconds instead of the default 20, for the update to finish and the reader to
        // report 1.5.0.
        jobs.await(60) {
            (jobs.reader as? CardReaderState.Connected)?.takeIf { it.info.software.firmwareVersion == "1.5.0" && it.reader.state.value is ReaderState.Ready }
        }
        // The backend records this one reader as updated.
        assertEquals(listOf(simulated.serial), backend.updated)
        // Filtered to these four commands, they arrive in order: the software-update step, both
        // update commands, then the reset step.
        assertEquals(listOf(0x0C01, 0x0B01, 0x0B02, 0x0100), simulated.received.map { it.command }.filter { it in setOf(0x0C01, 0x0B01, 0x0B02, 0x0100) })
        // The last state observed is Inactive, once the update has ended.
        assertTrue(shown.last() is UpdateNotificationManager.State.Inactive)
        // The worker ran once (a run counts as an attempt) and was cancelled when the update ended.
        assertEquals("CANCELLED 1", worker().let { "${it.state} ${it.runAttemptCount}" })
    }
}
