/*
 * Starts the SDK through ReaderJobs with one paired reader and no network. With nothing cached,
 * the configuration fails with NetworkError without contacting the backend. Once online it runs
 * again, sends the configured commands to the reader, and the reader ends Configured and Ready.
 */
package com.torlatro.sdk.feature.cardreader.readers

import android.app.Application
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderConfigurationJobTest {

    @Test
    fun `a paired reader is configured from the backend and gets ready`() = StandInBackend().use { backend ->
        val simulated = SimulatedReader(key = ByteArray(32) { it.toByte() }).also { it.plugIn() }
        val named = listOf("CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE", "INIT_TRANSACTION", "CAPTURE_GRATUITY")
        // Commands the reader runs while configured: codes 0x0601 and 0x0602, the second with a 2-byte payload.
        backend.readerSetups[simulated.serial] = StandInBackend.ReaderSetup(listOf("060100000000", "0602000000021234"), named.associateWith { listOf("0A0100000000") })
        val jobs = ReaderJobs(backend)
        jobs.start(simulated)
        // Null unless the reader is Connected.
        fun configuration() = (jobs.reader as? CardReaderState.Connected)?.configurationState
        // No network and nothing cached: the configuration fails cleanly, and runs again once the network is back.
        assertEquals(ReaderConfigurationState.Failed("NetworkError"), jobs.await { configuration() as? ReaderConfigurationState.Failed })
        // While offline, no request reached the configuration endpoint.
        assertEquals(0, backend.received.count { it.path == "/datecs/config" })
        // Firing the network callbacks is all it takes for the configuration to run again; nothing
        // else is called.
        jobs.online()
        val ready = jobs.await {
            (jobs.reader as? CardReaderState.Connected)?.takeIf { it.configurationState == ReaderConfigurationState.Configured && it.reader.state.value is ReaderState.Ready }
        }
        assertEquals(simulated.serial, ready.info.serial)
        // Only commands in the 0x06xx range are compared, so other traffic does not matter; they
        // arrive in setup order.
        assertEquals(listOf(0x0601, 0x0602), simulated.received.map { it.command }.filter { it in 0x0600..0x06FF })
        // After coming online, two configuration requests were made.
        assertEquals(2, backend.received.count { it.path == "/datecs/config" })
    }
}
