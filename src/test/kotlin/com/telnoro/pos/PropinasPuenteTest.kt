package com.telnoro.pos

import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.TippingSettingsStorage
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.ui.R as UiR
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StandInBackend

/**
 * `propinas` from the page with a reader of [modelo] paired (provisioned as [provision]) or, on
 * the terminal, its own: the merchant turns tipping on with the screen's switch [interruptor]; the
 * choice is kept for the merchant and the payment configuration that the next payment reads has it.
 */
private fun tippingTurnsOnForTheNextPayment(modelo: ReaderModel, provision: String, interruptor: Int): Unit = with(TestTelnoroApp) {
    // A terminal's own reader is built in; an external one is stored as paired.
    if (modelo != ReaderModel.DatecsTerminal2) {
        Storage.storage!!.readers.replace("00:11:22:33:44:66", CardReaderInfo(modelo, "4321", ReaderColor.White,
            "3ZV00174321", ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(0x01010041, "", "1.4.2")))
    }
    val caja = Caja().apply { entrar(modelos = listOf(provision), tarjeta = StandInBackend.CardSettings(models = listOf(provision), tipStyles = listOf("PERCENTAGE", "EXTRA_AMOUNT", "TOTAL_AMOUNT"))) }

    caja.pos.propinas("p1")
    val screen = caja.pantalla()
    caja.vista<SwitchComponent>(screen, interruptor).apply { assertEquals(false, isChecked) }.performClick()

    val pagos = TorlatroGlobalContext.get<PaymentConfigurationManager>(KeyTag(PaymentConfigurationManager::class.java), null)
    val guardado = TippingSettingsStorage.create(caja.app)
    // The configuration changes first; the choice is saved as the change is handed on.
    val gratuity = caja.esperar {
        (pagos.state.value as? PaymentConfigurationManager.State.HasConfiguration)?.configuration?.gratuityConfigs
            ?.firstOrNull { it?.readerModel == modelo }?.takeIf { it.isEnabled && guardado.isTippingEnabled(modelo, "comercio") }
    }
    // The stand-in backend's currency has cents (exponent 02), so a tip may be entered with cents.
    assertTrue(gratuity.allowCents)
    assertEquals("propinas", caja.salir(screen, "p1").getString("tipo"))
}

@RunWith(RobolectricTestRunner::class)
class PropinasV2PuenteTest {
    @Test
    fun tippingOnAModel2Reader() = tippingTurnsOnForTheNextPayment(ReaderModel.DatecsV2, "DATECS_DEVICE_2", UiR.id.tipping_switch)
}

@RunWith(RobolectricTestRunner::class)
class PropinasV3PuenteTest {
    @Test
    fun tippingOnAModel3Reader() = tippingTurnsOnForTheNextPayment(ReaderModel.DatecsV3, "DATECS_DEVICE_3", UiR.id.tipping_accept)
}

/** The app on an integrated terminal: the device has the pinpad feature from boot. */
class TerminalTelnoroApp : TestTelnoroApp() {
    override fun onCreate() {
        shadowOf(packageManager).setSystemFeature("vendor.paypal.pinpad", true)
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = TerminalTelnoroApp::class)
class PropinasTerminalPuenteTest {
    @Test
    fun tippingOnTheTerminal() = tippingTurnsOnForTheNextPayment(ReaderModel.DatecsTerminal2, "DATECS_DEVICE_TERMINAL_2", UiR.id.tipping_accept)
}
