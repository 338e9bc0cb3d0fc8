package com.telnoro.pos

import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.ui.TorlatroActivity
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import stubs.backend.StandInBackend
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

/**
 * The app as it runs (TelnoroApp, booted as TestTelnoroApp against the stand-in [backend]) with its
 * POS page open; [pos] is the page's bridge. The device has a (validated) network, location and Bluetooth on;
 * [devMode] switches the SDK's dev mode on.
 */
internal class Caja(devMode: Boolean = false) {
    val backend: StandInBackend = TestTelnoroApp.backend
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: PosActivity
    val web: WebView
    val pos: PosActivity.Puente

    init {
        DevMode.create(devMode)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }

        activity = Robolectric.buildActivity(PosActivity::class.java).setup().get()
        web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        pos = shadowOf(web).getJavascriptInterface("pos") as PosActivity.Puente
    }

    /**
     * The merchant signs in from the page with a token the POS holds, granted [scope]; it may use
     * the readers of [modelos] (model 3 and model 2 unless told).
     */
    fun entrar(scope: String = "", modelos: List<String> = listOf("DATECS_DEVICE_3", "DATECS_DEVICE_2"), tarjeta: StandInBackend.CardSettings = StandInBackend.CardSettings()) {
        backend.addAccount(StandInBackend.Account("comercio", card = tarjeta)).documents.apply {
            put("v1/experiments", """{"experiments":[]}""")
            put("userconfig", JSONObject(getValue("userconfig")).apply { getJSONObject("transactionConfig").put("SUPPORTED_READERS", JSONArray(modelos)) }.toString())
        }
        backend.refreshTokens["r1"] = StandInBackend.Session("comercio", scope)
        pos.iniciarSesionConToken("r1")
        recibido { it.optString("estado") == "LoggedIn" }
    }

    /** The SDK's screen that the page's last call opened, shown once the user grants what it asks for. */
    fun pantalla(): TorlatroActivity {
        // The page's host also asks for the Bluetooth permission as it starts; that request is not a screen.
        val pedido = esperar { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.hasExtra(TorlatroActivity.EXTRA_ACTION) } }
        return abrir(pedido.intent).also { pedidos[it] = pedido.requestCode }
    }

    /** The request code each screen the page opened was started under. */
    private val pedidos = mutableMapOf<TorlatroActivity, Int>()

    /** Opens the SDK's host screen on [intent]; the user grants the permissions it asks for. */
    fun abrir(intent: Intent): TorlatroActivity {
        val screen = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup().get()
        var answered: Any? = null
        esperar {
            shadowOf(screen).lastRequestedPermission?.takeIf { it !== answered }?.let { asked ->
                answered = asked
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            screen.takeIf { it.isFinishing || it.supportFragmentManager.fragments.isNotEmpty() }
        }
        return screen
    }

    /** Hands what [screen] closed with to the page's host; returns what the page got for [pid]. */
    fun cerrada(screen: TorlatroActivity, pid: String): JSONObject {
        esperar { screen.takeIf { it.isFinishing } }
        val shadow = shadowOf(screen)
        activity.activityResultRegistry.dispatchResult(pedidos.getValue(screen), shadow.resultCode, shadow.resultIntent)
        return recibido { it.optString("pid") == pid }
    }

    /** The user goes back on [screen] until it closes; returns what the page got for [pid]. */
    fun salir(screen: TorlatroActivity, pid: String): JSONObject {
        esperar(en = screen) { screen.takeIf { it.isFinishing } ?: null.also { screen.onBackPressedDispatcher.onBackPressed() } }
        return cerrada(screen, pid)
    }

    /** Runs the main looper until the page has been handed a message that [es] accepts. */
    fun recibido(es: (JSONObject) -> Boolean): JSONObject {
        val main = shadowOf(Looper.getMainLooper())
        fun visto() = shadowOf(web).lastEvaluatedJavascript?.removePrefix("recibir(")?.removeSuffix(")")?.let(::JSONObject)?.takeIf(es)
        repeat(400) {
            // One task at a time, so that no message is missed behind a later one.
            while (!main.isIdle) {
                main.runOneTask()
                visto()?.let { return it }
            }
            visto()?.let { return it }
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        throw AssertionError("nothing for the page; it last got ${shadowOf(web).lastEvaluatedJavascript}")
    }

    /** Runs the main looper (its clock too) until [valor] is had. */
    fun <T> esperar(segundos: Int = 20, en: Activity? = null, valor: () -> T?): T {
        repeat(segundos * 20) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            valor()?.let { return it }
            Thread.sleep(50)
        }
        val muestra = en?.let { a -> mutableListOf<String>().also { textos(a.window.decorView, it) } }
        throw AssertionError("timed out; the page last got ${shadowOf(web).lastEvaluatedJavascript}; the screen shows $muestra")
    }

    private fun textos(v: View, out: MutableList<String>) {
        if (v is TextView && v.isShown) out += v.text.toString()
        (v as? ViewGroup)?.children?.forEach { textos(it, out) }
    }

    /** The view of [screen] showing [texto] (the list row holding it, unless it takes clicks itself), once it shows. */
    fun vista(screen: Activity, texto: String): View = esperar(en = screen) {
        buscar(screen.window.decorView) { it is TextView && it.text.toString() == texto && it.isShown }
            ?.let { v -> v.takeIf { it.isClickable } ?: generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } ?: v }
    }

    fun <V : View> vista(screen: Activity, id: Int): V = esperar(en = screen) { screen.findViewById<V>(id)?.takeIf { it.isShown } }

    private fun buscar(v: View, es: (View) -> Boolean): View? =
        if (es(v)) v else (v as? ViewGroup)?.children?.firstNotNullOfOrNull { buscar(it, es) }
}

/**
 * [lector] as paired before: plugged into the device's links, stored as paired over Bluetooth with
 * its key (as the pairing wizard stores it), and its payment commands held by the stand-in for it
 * (its software takes offline payments).
 * Called before the page opens, so the SDK finds it when it starts.
 */
internal fun emparejar(lector: SimulatedReader): SimulatedReader = lector.apply {
    plugIn()
    TestTelnoroApp.backend.readerSetups[serial] = StandInBackend.ReaderSetup(emptyList(), StandInBackend.PAYMENT_COMMANDS, storeAndForward = true)
    Storage.storage!!.encryptionKeys.add(address, key!!)
    Storage.storage!!.readers.replace(address, CardReaderInfo(ReaderModel.DatecsV3, serial.takeLast(4), ReaderColor.White, serial,
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(softwareVersionCode, "", firmwareVersion)))
}
