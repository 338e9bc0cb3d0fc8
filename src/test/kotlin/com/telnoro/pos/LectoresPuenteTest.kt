package com.telnoro.pos

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.ui.R as UiR
import com.torlatro.sdk.feature.cardreader.ui.readers.usb.ReaderUsbDeviceAttachedActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StandInBackend

/** `lectores` from the page: the paired readers, the pairing wizard, a reader's info and forget, and a USB reader plugged in. */
@RunWith(RobolectricTestRunner::class)
class LectoresPuenteTest {

    @Test
    fun pairsThroughTheWizardShowsAndForgetsTheReaderAndPairsAUsbReader(): Unit = with(TestTelnoroApp) {
        // The backend knows the reader: its configuration, and no software update pending.
        backend.readerSetups[lector.serial] = StandInBackend.ReaderSetup(listOf("060100000000"),
            listOf("CONFIGURATION", "SOFTWARE_UPDATE", "RESET_DEVICE", "DESCRIPTORS_RESPONSE", "INIT_TRANSACTION", "CAPTURE_GRATUITY").associateWith { listOf("0A0100000000") })
        val caja = Caja().apply { entrar() }
        fun paired() = Storage.storage!!.readers.query().map { it.second.serial }

        caja.pos.lectores("p1")
        val screen = caja.pantalla()
        // No reader paired: the wizard offers the merchant's models; model 3 is picked and the reader found nearby.
        caja.vista(screen, screen.getString(UiR.string.card_reader_datecs_V3)).performClick()
        caja.esperar(en = screen) { screen.findViewById<RecyclerView>(UiR.id.pairing_scanning_list)?.getChildAt(0) }.performClick()
        // The phone shows the reader's six-digit code; the user confirms it on the reader.
        val code = caja.esperar { lector.displayedCode }
        caja.vista(screen, "%06d".format(code))
        lector.pressOnReader(code)
        caja.vista(screen, screen.getString(UiR.string.pairing_bonding_success_title))
        assertEquals(listOf(lector.serial), paired())

        // The list shows it; its info page forgets it, once the user confirms.
        caja.esperar(en = screen) { screen.findViewById<RecyclerView>(UiR.id.pairing_paired_readers_list)?.getChildAt(0) }.performClick()
        caja.vista(screen, screen.getString(UiR.string.pairing_reader_info_forget_reader)).performClick()
        caja.esperar { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        caja.vista(screen, screen.getString(UiR.string.card_reader_datecs_V3))
        assertEquals(emptyList<String>(), paired())

        // Plugged in with its cable, the unpaired reader opens the USB screen, which pairs it over the cable.
        usb.attach()
        val adjunto = caja.esperar { shadowOf(screen).nextStartedActivity?.takeIf { it.component?.className == ReaderUsbDeviceAttachedActivity::class.java.name } }
        val usbScreen = Robolectric.buildActivity(ReaderUsbDeviceAttachedActivity::class.java, adjunto).setup().get()
        val directo = caja.abrir(caja.esperar { shadowOf(usbScreen).nextStartedActivity })
        caja.vista(directo, directo.getString(UiR.string.pairing_bonding_success_title))
        assertEquals(listOf(lector.serial), paired())

        val cerrada = caja.salir(screen, "p1")
        assertEquals("lectores false", "${cerrada.getString("tipo")} ${cerrada.getBoolean("ok")}")
    }
}
