/*
 * Walks the ReaderSettings pairing wizard with no reader paired: model selection, scanning,
 * bonding, confirming the code in the app and on the reader, then forgetting the reader. Each step
 * waits with await for the expected state, sends the next action, and checks what storage and the
 * readers manager hold.
 */
package com.torlatro.sdk.feature.cardreader.readers

import android.app.Application
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderPairingJobTest {

    @Test
    fun `the pairing wizard pairs a model-3 reader with the code the user confirms, and forgets it`() = StandInBackend().use { backend ->
        val simulated = SimulatedReader().also { it.plugIn() }
        val jobs = ReaderJobs(backend)
        // No readers are passed, so nothing is stored as paired.
        jobs.start()
        val settings = jobs.readersManager.pairingManager.createReaderSettings()
        // Waits until the wizard state is of the given class and returns it cast; await throws
        // after 20 seconds otherwise.
        fun <T : ReaderSettings.State> step(type: Class<T>): T = jobs.await { type.cast(settings.state.value.takeIf(type::isInstance)) }

        // No paired reader: straight to the models the merchant may use.
        settings.action(ReaderSettings.Action.Start())
        // Model 3 comes before model 2, although the card settings list model 2 first.
        assertEquals(listOf(ReaderModel.DatecsV3, ReaderModel.DatecsV2), step(ReaderSettings.State.SelectModel::class.java).availableModels.map { it.readerModel })
        settings.action(ReaderSettings.Action.SelectModel(ReaderModel.DatecsV3))
        // Waits until the scan lists exactly one device.
        jobs.await { (settings.state.value as? ReaderSettings.State.Scanning)?.devices?.singleOrNull() }
        settings.action(ReaderSettings.Action.BondDevice(simulated.address))
        // The code shown in the app must equal the one the reader displays.
        val code = step(ReaderSettings.State.ConfirmCode::class.java).code
        assertEquals(simulated.displayedCode, code)
        settings.action(ReaderSettings.Action.ConfirmCode)
        step(ReaderSettings.State.ConfirmCodeOnReader::class.java)
        // The code is confirmed on the reader; only then does the wizard reach BondSuccess.
        simulated.pressOnReader(code)
        assertEquals(simulated.serial, step(ReaderSettings.State.BondSuccess::class.java).info.serial)
        // Bonding stored the reader under its address.
        assertEquals(listOf(simulated.address), jobs.storage.readers.query().map { it.first })

        // Back on the list of paired readers, the reader is forgotten: no longer stored or managed.
        settings.action(ReaderSettings.Action.Continue)
        // The paired list tags each reader with its address.
        assertEquals(simulated.address, step(ReaderSettings.State.Readers::class.java).readers.single().tag)
        settings.action(ReaderSettings.Action.Forget(simulated.address))
        // With its only reader forgotten, the wizard goes back to model selection.
        step(ReaderSettings.State.SelectModel::class.java)
        // The manager drops the reader as well, and storage is left empty.
        jobs.await { jobs.readersManager.readersManagerState.value as? ReadersManager.State.Empty }
        assertTrue(jobs.storage.readers.query().isEmpty())
    }
}
