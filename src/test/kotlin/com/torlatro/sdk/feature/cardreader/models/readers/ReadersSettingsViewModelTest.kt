package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.ReaderJobs
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

/**
 * The reader settings model over the SDK's own pairing wiring (as the card reader feature builds it)
 * against the stand-in backend and a simulated model-3 reader.
 */
@RunWith(RobolectricTestRunner::class)
class ReadersSettingsViewModelTest {

    @Test
    fun `no reader paired, model 3 is picked and scanned, the reader bonded, listed, selected and forgotten`(): Unit = StandInBackend().use { backend ->
        val jobs = ReaderJobs(backend)
        jobs.start()
        val reader = SimulatedReader().apply { plugIn() }
        val model = ReadersSettingsViewModel(jobs.readersManager.pairingManager, EventsLoop.main)
        // Repeats through jobs.await until the model's state is an instance of the given class and
        // passes done, then returns it cast to that class. For example, Scanning is waited on
        // until its device list is non-empty.
        fun <T : State> await(type: Class<T>, done: (T) -> Boolean = { true }) = jobs.await { type.cast(model.state.value.takeIf(type::isInstance))?.takeIf(done) }

        model.intent(ViewIntent.Start(null))
        await(State.SelectModel::class.java)
        model.intent(ViewIntent.SelectModel(ReaderModel.DatecsV3))
        val scanning = await(State.Scanning::class.java) { it.devices.isNotEmpty() }
        model.intent(ViewIntent.BondDevice(scanning.devices.single().address))
        val code = await(State.ConfirmCode::class.java).code
        // The model shows the reader's displayed code zero-padded to six digits, so 42 would
        // appear as 000042.
        assertEquals("%06d".format(reader.displayedCode), code)
        model.intent(ViewIntent.ConfirmCode)
        await(State.ConfirmCodeOnReader::class.java)
        // Entering the same code on the simulated reader completes the bond, which the model
        // reports as BondSuccess carrying the reader's serial.
        reader.pressOnReader(code.toInt())
        assertEquals(reader.serial, await(State.BondSuccess::class.java).info.serial)

        model.intent(ViewIntent.Continue)
        val paired = await(State.Readers::class.java) { it.readers.isNotEmpty() }
        // The paired reader appears in the list with its Bluetooth address as its tag, the same
        // value used to select and forget it.
        assertEquals(listOf(reader.address), paired.readers.map { it.tag })
        model.intent(ViewIntent.SelectReader(reader.address))
        assertEquals(reader.serial, await(State.ReaderSelected::class.java).reader.info.serial)
        model.intent(ViewIntent.Return)
        await(State.Readers::class.java)
        model.intent(ViewIntent.ForgetReader(reader.address))
        // With no reader left the wizard offers the models again.
        await(State.SelectModel::class.java)
    }
}
