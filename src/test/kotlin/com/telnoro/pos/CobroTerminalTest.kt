package com.telnoro.pos

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.android.pinpad.PinpadManager
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.features.ActionUtils
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader
import stubs.reader.plugInPinpad

/**
 * TelnoroApp on a touch terminal: its card reader ([terminal]) sits behind the pinpad. A new app
 * process opens the pinpad anew, so the link an earlier one held is dropped.
 */
class TactilTelnoroApp : TestTelnoroApp() {
    override fun onCreate() {
        shadowOf(packageManager).setSystemFeature("vendor.datecs.pinpad", true)
        terminal.restart()
        terminal.plugInPinpad(this)
        TestTelnoroApp.backend.readerSetups[terminal.serial] = StandInBackend.ReaderSetup(emptyList(), StandInBackend.PAYMENT_COMMANDS)
        super.onCreate()
    }

    companion object {
        val terminal = SimulatedReader(serial = "TT00171234")
    }
}

/** The merchant signed in on the touch terminal, the account asking for tips as [tipStyle]. */
private fun caja(tipStyle: String = "EXTRA_AMOUNT") = Caja().apply {
    entrar("READ:PAYMENT WRITE:PAYMENT READ:USERINFO", listOf("DATECS_DEVICE_TOUCH_1"),
        StandInBackend.CardSettings(models = listOf("DATECS_DEVICE_TOUCH_1"), tipStyles = listOf(tipStyle)))
}

/** The merchant switches tipping on in the app's settings. */
private fun Caja.propinaActivada() = apply {
    val ajustes = abrir(ActionUtils.show(CardReaderAction.TippingSettings(ReaderModel.DatecsTouchV1, ""), activity))
    vista<SwitchComponent>(ajustes, R.id.tipping_accept).performClick()
    vista<View>(ajustes, R.id.tipping_selection)
}

/** `cobrar` on the touch terminal, the merchant signed in on it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TactilTelnoroApp::class)
class CobroTerminalTest {

    /** The merchant switched tipping on: the customer adds 2.00 in the app. */
    @Test
    fun theCustomerTipsInTheApp() {
        val caja = caja().propinaActivada()
        caja.pos.cobrar("venta-7", 1500, "p7")
        val screen = caja.pantalla()
        caja.vista<View>(screen, R.id.tipping_add_tip).performClick()
        repeat(2) { caja.vista<View>(screen, R.id.button_plus).performClick() }
        caja.vista<View>(screen, R.id.button_pay).performClick()
        val pagado = caja.cerrada(screen, "p7")
        val pedido = TestTelnoroApp.payments.orders.values.single { it.reference == "venta-7" }
        assertEquals("true 1700 200", "${pagado.getBoolean("ok")} ${pedido.amount} ${pedido.tip}")
    }

    /** Before presenting the card the customer switches the terminal to high contrast, black on yellow. */
    @Test
    fun theCustomerPicksHighContrast() {
        val terminal = TactilTelnoroApp.terminal.apply { holdCard = true }
        val caja = caja()
        caja.pos.cobrar("venta-8", 1500, "p8")
        val screen = caja.pantalla()
        caja.vista<View>(screen, R.id.payment_pulse_accab_btn).performClick()
        val hoja = caja.esperar { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        hoja.findViewById<ViewGroup>(R.id.accessibility_bottom_sheet_modes).children
            .single { (it as TextView).text == screen.getString(R.string.accessibility_mode_high_contrast) }.performClick()
        caja.vista<ViewGroup>(screen, R.id.frame_a11y_2).getChildAt(0).performClick()

        val pinpad = PinpadManager.getInstance(caja.app)
        caja.esperar { pinpad.takeIf { it.accessibilityMode == PinpadManager.MODE_HIGH_CONTRAST } }
        assertEquals(HighContrastModeType.HighContrastBlackOnYellow.ordinal, pinpad.highContrastScheme)
        terminal.holdCard = false
        assertEquals(true, caja.cerrada(screen, "p8").getBoolean("ok"))
    }
}

/**
 * `cobrar` on the touch terminal where the account asks for tips as the new total. A class of its
 * own: the SDK, set up once per process, keeps the tipping settings an earlier test chose.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TactilTelnoroApp::class)
class CobroTerminalTotalTest {

    /** The customer skips the tip: the bill is paid as it is. */
    @Test
    fun theCustomerSkipsTheTip() {
        val caja = caja("TOTAL_AMOUNT").propinaActivada()
        caja.pos.cobrar("venta-9", 1500, "p9")
        val screen = caja.pantalla()
        caja.vista<View>(screen, R.id.tipping_skip_tip).performClick()
        val pagado = caja.cerrada(screen, "p9")
        val pedido = TestTelnoroApp.payments.orders.values.single { it.reference == "venta-9" }
        assertEquals("true 1500 0", "${pagado.getBoolean("ok")} ${pedido.amount} ${pedido.tip}")
    }
}
