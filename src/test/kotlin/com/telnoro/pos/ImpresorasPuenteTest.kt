/*
 * Tests the printer calls of PosActivity's pos bridge for USB and Bluetooth printers: listing,
 * connecting, printing, closing, USB permission, reconnecting and unplugging. The ImpresoraUsb
 * shadow replaces the USB bulk transfer and records every byte and chunk size in companion state.
 * That state is shared across tests and cleared before each one. The bridge answers the page by
 * evaluating recibir(...) in the WebView. recibido unwraps that call's JSON and matches it by pid
 * or by message type.
 */
package com.telnoro.pos

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.DataInputStream

/** A USB printer's side of the cable: records every bulk transfer it is sent. */
@Implements(UsbDeviceConnection::class)
class ImpresoraUsb : ShadowUsbDeviceConnection() {
  /**
   * Companion state outlives each connection and each test, which is why abrir resets both fields.
   */
  companion object {
    /**
     * Holds every byte sent, in the order it was sent.
     */
    val recibido = ByteArrayOutputStream()
    /**
     * Holds the length of each transfer, so the test can check how a job was chunked.
     */
    val envios = mutableListOf<Int>()
  }

  @Implementation
  override fun bulkTransfer(ep: UsbEndpoint, datos: ByteArray, off: Int, n: Int, timeout: Int): Int {
    // One lock covers both fields, so each chunk's bytes and its size are recorded together.
    synchronized(recibido) { recibido.write(datos, off, n); envios += n }
    // Returning n reports the whole chunk as written.
    return n
  }
}

/** The printer jobs, called through PosActivity's `pos` bridge the way the page calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImpresoraUsb::class])
class ImpresorasPuenteTest {
  private val ctx: Context = RuntimeEnvironment.getApplication()
  private val usbManager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
  private lateinit var web: WebView
  private lateinit var pos: PosActivity.Puente

  @Before fun abrir() {
    ImpresoraUsb.recibido.reset(); ImpresoraUsb.envios.clear()
    // setup() runs the activity through create, start and resume, so its WebView and bridge exist.
    val activity = Robolectric.buildActivity(PosActivity::class.java).setup().get()
    web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    // This is the object the page reaches as pos, so calling it here stands in for the page's
    // calls.
    pos = shadowOf(web).getJavascriptInterface("pos") as PosActivity.Puente
  }

  private fun impresoraUsb(serial: String, permiso: Boolean = true): UsbDevice {
    // The device has one printer-class interface with a single bulk OUT endpoint, address 0x02
    // with the direction bit clear, and packets of 64 bytes.
    val intf = UsbInterface(0, 0, "impresora", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    intf.setEndpoints(arrayOf(UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val conf = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf(intf)) }
    // Vendor 1155 and product 22304 are the numbers that appear in the id usb:1155:22304:<serial>.
    val d = UsbDevice.Builder("/dev/bus/usb/001/$serial", 1155, 22304, 0, 0, 0, "Telnoro", "Ticketera", "1.0",
      arrayOf(conf), serial, false, false, false, false, false)
      .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = serial })
    // The permiso argument decides whether the app already holds USB permission for this device.
    shadowOf(usbManager).addOrUpdateUsbDevice(d, permiso)
    return d
  }

  /** Runs the main looper until the page has been handed a message that [es] accepts. */
  private fun recibido(es: (JSONObject) -> Boolean): JSONObject {
    // The test gives up after five seconds of wall-clock time.
    val hasta = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < hasta) {
      // Idling runs the tasks posted to the main thread, including the bridge's script evaluation.
      shadowOf(Looper.getMainLooper()).idle()
      // Only the latest evaluated script is parsed, after its recibir( wrapper is stripped.
      shadowOf(web).lastEvaluatedJavascript?.removePrefix("recibir(")?.removeSuffix(")")
        ?.let(::JSONObject)?.takeIf(es)?.let { return it }
      // The short sleep lets background work progress between polls.
      Thread.sleep(5)
    }
    error("nothing reached the page; last: ${shadowOf(web).lastEvaluatedJavascript}")
  }

  private fun resultado(pid: String) = recibido { it.optString("pid") == pid }

  @Test fun listsUsbPrintersAndConnectsPrintsInChunksAndCloses() {
    impresoraUsb("S1")
    val lista = JSONArray(pos.disponibles("usb"))
    assertEquals("usb:1155:22304:S1", lista.getJSONObject(0).getString("id"))
    assertEquals("Ticketera", lista.getJSONObject(0).getString("nombre"))

    pos.conectar("usb:1155:22304:S1", "p1")
    val ok = resultado("p1")
    assertEquals(true, ok.getBoolean("ok"))
    assertEquals(1155, ok.getJSONObject("info").getInt("vendorId"))

    // Filling with it % 251 makes a repeating pattern, so a lost or reordered chunk would change
    // the bytes received.
    val datos = ByteArray(40000) { (it % 251).toByte() }
    pos.imprimir("usb:1155:22304:S1", Base64.encodeToString(datos, Base64.NO_WRAP), "p2")
    assertEquals(true, resultado("p2").getBoolean("ok"))
    assertArrayEquals(datos, ImpresoraUsb.recibido.toByteArray())
    // 40000 bytes are sent as chunks of at most 16384: 16384 + 16384 + 7232 = 40000.
    assertEquals(listOf(16384, 16384, 7232), ImpresoraUsb.envios)

    pos.cerrar("usb:1155:22304:S1")
    pos.imprimir("usb:1155:22304:S1", Base64.encodeToString(byteArrayOf(1), Base64.NO_WRAP), "p3")
    // After cerrar, printing to the same id fails with no_conectada.
    assertEquals("no_conectada", resultado("p3").getString("motivo"))
  }

  @Test fun usbPermissionGrantedOpensAndRefusedReportsIt() {
    impresoraUsb("S2", permiso = false)
    impresoraUsb("S3", permiso = false)
    pos.disponibles("usb")
    // Without permission, conectar waits for the permission broadcast before it answers p1.
    pos.conectar("usb:1155:22304:S2", "p1")
    // The broadcast stands in for the user's answer to the permission prompt. setPackage keeps it
    // inside the app.
    ctx.sendBroadcast(Intent("com.telnoro.pos.USB_PERMISO").setPackage(ctx.packageName)
      .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    assertEquals(true, resultado("p1").getBoolean("ok"))

    pos.conectar("usb:1155:22304:S3", "p2")
    ctx.sendBroadcast(Intent("com.telnoro.pos.USB_PERMISO").setPackage(ctx.packageName)
      .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
    // A refusal answers the pending conectar with ok false and sin_permiso_usb.
    val no = resultado("p2")
    assertEquals(false, no.getBoolean("ok"))
    assertEquals("sin_permiso_usb", no.getString("motivo"))
  }

  @Test fun reconnectsASavedPrinterAndReportsAMissingOne() {
    impresoraUsb("S4")
    // reconectar takes a saved printer as JSON and looks for a device with that id.
    pos.reconectar("""{"id":"usb:1155:22304:S4","tipo":"usb"}""", "p1")
    assertEquals("usb:1155:22304:S4", resultado("p1").getJSONObject("info").getString("id"))
    pos.reconectar("""{"id":"usb:1:2:X","tipo":"usb"}""", "p2")
    // An id that matches no attached device answers no_encontrada.
    assertEquals("no_encontrada", resultado("p2").getString("motivo"))
  }

  @Test fun unpluggingAnOpenPrinterTellsThePage() {
    val d = impresoraUsb("S5")
    // The saved JSON here has no tipo, and the reconnect still succeeds.
    pos.reconectar("""{"id":"usb:1155:22304:S5"}""", "p1")
    assertEquals(true, resultado("p1").getBoolean("ok"))
    // Detaching an open printer pushes an impresora-caida message with its id and no pid.
    ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
    assertEquals("usb:1155:22304:S5", recibido { it.optString("tipo") == "impresora-caida" }.getString("id"))
  }

  @Test fun listsBondedBluetoothPrintersOnlyWithPermissionAndPrintsToOne() {
    val dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(dev).setName("Ticketera BT")
    val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setBondedDevices(setOf(dev))
    // Without BLUETOOTH_CONNECT, the bridge reports no permission and lists no Bluetooth printers,
    // even bonded ones.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals(false, pos.tienePermisoBt())
    assertEquals(0, JSONArray(pos.disponibles("bt")).length())

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val lista = JSONArray(pos.disponibles("bt"))
    assertEquals("Ticketera BT", lista.getJSONObject(0).getString("nombre"))
    // Bluetooth printers are addressed by their MAC address.
    pos.conectar("00:11:22:33:44:55", "p1")
    assertEquals("bt", resultado("p1").getJSONObject("info").getString("tipo"))
    pos.imprimir("00:11:22:33:44:55", Base64.encodeToString("Hola\n".toByteArray(), Base64.NO_WRAP), "p2")
    assertEquals(true, resultado("p2").getBoolean("ok"))
    // These are the bytes written to the shadow socket for this device and Impresoras.SPP. Reading
    // exactly 5 of them matches Hola\n.
    val sink = shadowOf(dev.createRfcommSocketToServiceRecord(Impresoras.SPP)).outputStreamSink
    assertEquals("Hola\n", String(ByteArray(5).also { DataInputStream(sink).readFully(it) }))
  }
}
