package com.telnoro.pos

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.InternalTorlatroReaderTippingStyle
import com.torlatro.sdk.feature.cardreader.payment.PayPalReaderTippingStyle
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.headless.toCardReaderReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Hosts the POS page (assets/pos.html) in a WebView, with [Puente] as its `pos` bridge. */
class PosActivity : AppCompatActivity() {

  private lateinit var web: WebView
  private lateinit var impresoras: Impresoras

  private val usbQuitado = object : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
      @Suppress("DEPRECATION")
      i.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)?.let { impresoras.usbDesconectado(it) }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    web = WebView(this)
    web.settings.javaScriptEnabled = true
    impresoras = Impresoras(applicationContext, ::emitir)
    web.addJavascriptInterface(Puente(), "pos")
    setContentView(web)
    web.loadUrl("file:///android_asset/pos.html")
    ContextCompat.registerReceiver(this, usbQuitado, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED),
      ContextCompat.RECEIVER_NOT_EXPORTED)
    TorlatroSDK.authState.observe(this) { emitir(jsonSesion(it)) }
    if (Build.VERSION.SDK_INT >= 31 && !impresoras.tienePermisoBt())
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
  }

  /** Tipping as the merchant's SDK tipping settings have it (enabled, style) where the account offers it. */
  private val propinaDelComercio = InternalTippingConfiguration(InternalTorlatroReaderTippingStyle.SDKConfigured, PayPalReaderTippingStyle.SDKConfigured)

  /** The page's call waiting for the SDK's screen: its `tipo` and `pid`. */
  private var pendiente: Pair<String, String>? = null

  private val pantalla = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
    val (tipo, pid) = pendiente ?: return@registerForActivityResult
    pendiente = null
    @Suppress("DEPRECATION") val res = r.data?.getParcelableExtra<TorlatroResult>(TorlatroActivity.EXTRA_RESULT)
    emitir(JSONObject().put("tipo", tipo).put("pid", pid).put("ok", res is TorlatroResult.Completed<*>).put("resultado", res?.toString())
      .put("motivo", (res as? TorlatroResult.Failed)?.reason?.id))
  }

  /** Opens the SDK's screen for [accion]; answers `{tipo, pid, ok, resultado?, motivo?}` when it closes. */
  private fun abrir(tipo: String, pid: String, accion: () -> Action) = web.post {
    val fallo = JSONObject().put("tipo", tipo).put("pid", pid).put("ok", false)
    if (!TorlatroSDK.isInitialized()) return@post emitir(fallo.put("motivo", "SinConfigurar"))
    runCatching { ActionUtils.show(accion(), this) }
      .onSuccess { pendiente = tipo to pid; pantalla.launch(it) }
      .onFailure { emitir(fallo.put("motivo", it.message)) }
  }

  /** Hands [json] to the page's `recibir`. */
  private fun emitir(json: JSONObject) {
    web.post { web.evaluateJavascript("recibir($json)", null) }
  }

  /** `{tipo:'sesion', estado, usuario?}`: where the merchant's sign-in stands. */
  private fun jsonSesion(estado: User.AuthState?): JSONObject = JSONObject().put("tipo", "sesion").apply {
    put("estado", estado?.javaClass?.simpleName ?: "SinConfigurar")
    (estado as? User.AuthState.LoggedIn)?.info?.let {
      put("usuario", JSONObject().put("uuid", it.uuid).put("nombre", it.name).put("organizacion", it.organizationUuid)
        .put("pais", it.countryId?.name).put("moneda", it.currency?.name))
    }
  }

  override fun onDestroy() {
    unregisterReceiver(usbQuitado)
    super.onDestroy()
  }

  /** What the page calls; results come back through `recibir(json)`. */
  inner class Puente {
    /** The last list per id, so that [conectar] hands Impresoras the live option. */
    private val vivas = mutableMapOf<String, Impresoras.Opcion>()

    @JavascriptInterface
    fun disponibles(tipo: String): String = JSONArray(impresoras.disponibles(tipo).map { o ->
      vivas[o.id] = o
      JSONObject().put("id", o.id).put("nombre", o.nombre).put("tipo", o.tipo)
    }).toString()

    @JavascriptInterface
    fun conectar(id: String, pid: String) = impresoras.conectar(vivas.getValue(id), pid)

    @JavascriptInterface
    fun reconectar(guardado: String, pid: String) = impresoras.reconectar(JSONObject(guardado), pid)

    /** `datos` is the ESC/POS job in Base64. */
    @JavascriptInterface
    fun imprimir(id: String, datos: String, pid: String) =
      impresoras.imprimir(id, Base64.decode(datos, Base64.DEFAULT), pid)

    @JavascriptInterface
    fun cerrar(id: String) = impresoras.cerrar(id)

    @JavascriptInterface
    fun tienePermisoBt(): Boolean = impresoras.tienePermisoBt()

    /** Opens the sign-in page; the outcome comes back as `{tipo:'sesion', ...}`. */
    @JavascriptInterface
    fun iniciarSesion() = web.post { if (TorlatroSDK.isInitialized()) TorlatroSDK.login(this@PosActivity) else emitir(jsonSesion(null)) }

    /** Signs in with a token the POS already holds; the outcome comes back as for [iniciarSesion]. */
    @JavascriptInterface
    fun iniciarSesionConToken(token: String) = web.post { if (TorlatroSDK.isInitialized()) TorlatroSDK.login(token) else emitir(jsonSesion(null)) }

    /** Answers `{tipo:'sesion-cierre', pid, ok, motivo?}`. */
    @JavascriptInterface
    fun cerrarSesion(pid: String) = web.post {
      if (!TorlatroSDK.isInitialized()) return@post emitir(JSONObject().put("tipo", "sesion-cierre").put("pid", pid).put("ok", false).put("motivo", "SinConfigurar"))
      TorlatroSDK.logout { r ->
        emitir(JSONObject().put("tipo", "sesion-cierre").put("pid", pid).put("ok", r.isSuccess).apply { r.exceptionOrNull()?.let { put("motivo", it.message) } })
      }
    }

    /** The card readers' settings and pairing screen. */
    @JavascriptInterface
    fun lectores(pid: String) = abrir("lectores", pid) { CardReaderAction.Settings }

    /** The tipping settings of the paired reader's model (`motivo` SinLector when none is paired). */
    @JavascriptInterface
    fun propinas(pid: String) {
      lifecycleScope.launch {
        val lector = TorlatroSDK.readerSettings?.let { ajustes ->
          withTimeoutOrNull(5000) { runCatching { ajustes.pairedReaders().first { it.readers.isNotEmpty() } }.getOrNull() }?.readers?.first()
        }
        abrir("propinas", pid) {
          CardReaderAction.TippingSettings(lector?.model?.toCardReaderReaderModel() ?: throw IllegalStateException("SinLector"),
            getString(R.string.propinas_mas_informacion))
        }
      }
    }

    /** Pairs the reader that the app link [enlace] names. */
    @JavascriptInterface
    fun emparejar(enlace: String, pid: String) = abrir("emparejar", pid) { CardReaderAction.DirectPair(Uri.parse(enlace)) }

    /**
     * Charges [importe] (minor units) on a card reader, under the POS's [referencia]; the customer
     * is asked for a tip as the merchant set tipping up in the SDK (SDKConfigured).
     */
    @JavascriptInterface
    fun cobrar(referencia: String, importe: Long, pid: String) =
      abrir("cobro", pid) { CardReaderAction.Payment(TransactionReference.Builder(referencia).build(), importe, propinaDelComercio) }

    /**
     * Charges [importe] as [cobrar] does while the backend is unreachable: the reader approves it
     * offline and the SDK stores it until it can forward it.
     */
    @JavascriptInterface
    fun cobrarSinConexion(referencia: String, importe: Long, pid: String) = abrir("cobro", pid) {
      CardReaderAction.OfflinePayment(TransactionReference.Builder(referencia).build(), importe, processingMode = ProcessingMode.OFFLINE)
    }

    /** Refunds [importe] of the card payment [idPago], under the POS's [referencia]. */
    @JavascriptInterface
    fun reembolsar(referencia: String, importe: Long, idPago: String, pid: String) =
      abrir("reembolso", pid) { CardReaderAction.Refund(TransactionReference.Builder(referencia).build(), importe, idPago) }

    @JavascriptInterface
    fun sesion(): String = jsonSesion(if (TorlatroSDK.isInitialized()) TorlatroSDK.authState.value else null).toString()
  }
}
