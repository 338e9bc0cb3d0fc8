package com.telnoro.pos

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
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.TorlatroSDKLifecycle
import com.torlatro.sdk.config
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.stubs.AndroidKeyStoreStandIn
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
import stubs.backend.environment

/**
 * The app as TelnoroApp configures it (the SDK with the card reader feature, signing in with the
 * app's client id and redirect), against [backend], with its POS page open; [pos] is the page's
 * bridge. The device has a network, location and Bluetooth on.
 */
internal class Caja(val backend: StandInBackend, devMode: Boolean = false) {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: PosActivity
    val web: WebView
    val pos: PosActivity.Puente

    init {
        AndroidKeyStoreStandIn.install()
        WorkManager.initialize(app, WorkConfiguration.Builder().build())
        // What the app's merged manifest runs before TelnoroApp.onCreate.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // TelnoroApp.onCreate, with the stand-in as the SDK's backend.
        val clientId = app.getString(R.string.torlatro_client_id)
        config(app) {
            isDevMode = devMode
            auth {
                this.clientId = clientId
                redirectUrl = "${app.getString(R.string.redirect_url_scheme)}://${app.getString(R.string.redirect_url_host)}"
            }
            logging { allowWhileRoaming = false }
            addFeature(CardReaderFeature.Configuration)
        }.also {
            it.backendEnvironment = backend.environment(clientId)
            TorlatroSDK.configure(it)
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(TorlatroSDKLifecycle())

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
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
    fun entrar(scope: String = "", modelos: List<String> = listOf("DATECS_DEVICE_3", "DATECS_DEVICE_2")) {
        backend.addAccount(StandInBackend.Account("comercio")).documents.apply {
            put("v1/experiments", """{"experiments":[]}""")
            put("userconfig", JSONObject(getValue("userconfig")).put("transactionConfig", JSONObject().put("SUPPORTED_READERS", JSONArray(modelos))).toString())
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
