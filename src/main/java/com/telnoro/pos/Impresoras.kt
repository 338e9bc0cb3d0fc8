package com.telnoro.pos

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Manejo nativo de impresoras: por USB (UsbManager, transferencia bulk) y, para
 * las Bluetooth, por RFCOMM (socket SPP). Los datos a imprimir llegan ya
 * armados (ESC/POS) y se envían a la conexión abierta con un identificador.
 *
 * Los resultados se entregan por `emitir`:
 *   {tipo:'impresora', pid, ok, info?, motivo?}
 * Y un aviso espontáneo: {tipo:'impresora-caida', id} al desconectarse el
 * cable USB o fallar un envío.
 */
class Impresoras(
  private val ctx: Context,
  private val emitir: (JSONObject) -> Unit
) {
  data class Opcion(
    val id: String,
    val nombre: String,
    val tipo: String,
    val usb: UsbDevice? = null,
    val bt: BluetoothDevice? = null
  )

  /**
   * A single worker thread runs opens and sends in the order they are queued, so a print queued
   * after a connect sees that connection in abiertas.
   */
  private val hilo = Executors.newSingleThreadExecutor()
  private val usb by lazy { ctx.getSystemService(Context.USB_SERVICE) as UsbManager }
  private val bt by lazy {
    (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  }

  /** Conexiones abiertas (id→conexión). */
  private val abiertas = mutableMapOf<String, Conexion>()

  private sealed class Conexion {
    data class Usb(val dev: UsbDevice, val con: UsbDeviceConnection, val intf: UsbInterface, val salida: UsbEndpoint) : Conexion()
    data class Bt(val socket: BluetoothSocket, val salida: OutputStream) : Conexion()
  }

  /** Lista impresoras visibles ahora: USB = device conectado con endpoint
   *  bulk de salida; BT = emparejadas del sistema. Para BT requiere
   *  BLUETOOTH_CONNECT (API 31+) — sin permiso devuelve una lista vacía. */
  fun disponibles(tipo: String): List<Opcion> =
    if (tipo == "usb") {
      usb.deviceList.values.filter { salidaBulk(it) != null }.map { d ->
        // El id sale de idUsb; el nombre cae a vendorId:productId si el
        // device no trae productName.
        Opcion(idUsb(d), d.productName ?: "Impresora USB ${d.vendorId}:${d.productId}", "usb", usb = d)
      }
    } else listarBt()

  @SuppressLint("MissingPermission")
  private fun listarBt(): List<Opcion> {
    val a = bt ?: return emptyList()
    // Without an adapter or BLUETOOTH_CONNECT the list is empty, not an error.
    if (!tienePermisoBt()) return emptyList()
    return a.bondedDevices.orEmpty().map { d ->
      Opcion(d.address, d.name ?: d.address, "bt", bt = d)
    }
  }

  fun tienePermisoBt(): Boolean =
    if (Build.VERSION.SDK_INT < 31) true
    else ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
      PackageManager.PERMISSION_GRANTED

  /** Abre (o pide permiso a) una impresora elegida de la lista viva. */
  fun conectar(o: Opcion, pid: String) {
    // A "usb" option must carry usb; any other tipo must carry bt.
    if (o.tipo == "usb") conectarUsb(o.usb!!, pid)
    else hilo.execute { conectarBt(o.bt!!, pid) }
  }

  private fun conectarUsb(d: UsbDevice, pid: String) {
    if (usb.hasPermission(d)) { hilo.execute { abrirUsb(d, pid) }; return }
    val accion = "com.telnoro.pos.USB_PERMISO"
    // lateinit lets the receiver refer to itself so it can unregister on its first broadcast.
    lateinit var rx: BroadcastReceiver
    rx = object : BroadcastReceiver() {
      override fun onReceive(c: Context, i: Intent) {
        // Replies for another device are ignored; this receiver waits for its own.
        @Suppress("DEPRECATION")
        val dev = i.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        if (dev != null && dev.deviceName != d.deviceName) return
        // One-shot receiver. runCatching covers the case where it is already unregistered.
        runCatching { ctx.unregisterReceiver(rx) }
        if (i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
          hilo.execute { abrirUsb(d, pid) }
        else resultado(pid, false, motivo = "sin_permiso_usb")
      }
    }
    ContextCompat.registerReceiver(ctx, rx, IntentFilter(accion), ContextCompat.RECEIVER_NOT_EXPORTED)
    // FLAG_MUTABLE is needed because the system adds EXTRA_PERMISSION_GRANTED to this intent.
    // setPackage keeps the broadcast inside this app.
    val pi = PendingIntent.getBroadcast(ctx, 0,
      Intent(accion).setPackage(ctx.packageName),
      PendingIntent.FLAG_MUTABLE)
    usb.requestPermission(d, pi)
  }

  private fun abrirUsb(d: UsbDevice, pid: String) {
    val id = idUsb(d)
    // Ya estaba abierta: éxito idempotente, no reabrir.
    if (abiertas[id] != null) { resultado(pid, true, info(d)); return }
    val (intf, salida) = salidaBulk(d) ?: run {
      resultado(pid, false, motivo = "sin_salida_usb"); return
    }
    val con = usb.openDevice(d) ?: run {
      resultado(pid, false, motivo = "no_abre_usb"); return
    }
    // force = true detaches any kernel driver holding the interface. On failure the connection is
    // closed so no handle is left open.
    if (!con.claimInterface(intf, true)) {
      con.close(); resultado(pid, false, motivo = "ocupada"); return
    }
    abiertas[id] = Conexion.Usb(d, con, intf, salida)
    resultado(pid, true, info(d))
  }

  /** Clave de una impresora USB: vendor:product + serial del firmware
   *  cuando lo expone y no está en blanco. */
  private fun idUsb(d: UsbDevice): String {
    // Reading the serial can throw. A failure counts as no serial.
    val serial = runCatching { d.serialNumber }.getOrNull()
    // vendorId 1155, productId 22304 and a blank serial give "usb:1155:22304". Two such printers
    // without a serial share one id.
    return "usb:${d.vendorId}:${d.productId}" + (if (serial.isNullOrBlank()) "" else ":$serial")
  }

  @SuppressLint("MissingPermission")
  private fun conectarBt(d: BluetoothDevice, pid: String) {
    if (abiertas[d.address] != null) { resultado(pid, true, infoBt(d)); return }
    // Se cancela cualquier descubrimiento en curso antes de conectar.
    runCatching { bt?.cancelDiscovery() }
    runCatching {
      val s = d.createRfcommSocketToServiceRecord(SPP)
      // connect() blocks, which is why conectarBt only runs on hilo.
      try { s.connect() } catch (e: Throwable) { runCatching { s.close() }; throw e }
      s
    }.onSuccess { s ->
      abiertas[d.address] = Conexion.Bt(s, s.outputStream)
      resultado(pid, true, infoBt(d))
    }.onFailure { e ->
      resultado(pid, false, motivo = "bt_no_conecta: ${e.message ?: "apagada o fuera de alcance"}")
    }
  }

  /** Reconecta una impresora guardada: la busca por `id` (serial USB / MAC BT)
   *  en la lista viva de su `tipo` y la conecta. */
  fun reconectar(guardado: JSONObject, pid: String) {
    // A stored entry without tipo is looked up as USB.
    val tipo = guardado.optString("tipo", "usb")
    val id = guardado.optString("id")
    val viva = disponibles(tipo).firstOrNull { it.id == id }
    if (viva == null) { resultado(pid, false, motivo = "no_encontrada"); return }
    conectar(viva, pid)
  }

  /** Imprime bytes ESC/POS crudos por la conexión abierta con `id`. */
  fun imprimir(id: String, datos: ByteArray, pid: String) {
    hilo.execute {
      val c = abiertas[id] ?: run { resultado(pid, false, motivo = "no_conectada"); return@execute }
      val ok = runCatching {
        when (c) {
          is Conexion.Usb -> {
            val max = 16384
            var off = 0
            // Sends in chunks of at most 16384 bytes, advancing by the count bulkTransfer reports
            // as sent. For 40000 bytes fully accepted each time: 16384, 16384, then 7232. A
            // negative return aborts the whole job.
            while (off < datos.size) {
              val n = Math.min(max, datos.size - off)
              val r = c.con.bulkTransfer(c.salida, datos, off, n, 5000)
              if (r < 0) error("bulkTransfer falló")
              off += r
            }
          }
          is Conexion.Bt -> { c.salida.write(datos); c.salida.flush() }
        }
      }.isSuccess
      // The connection is dropped and impresora-caida is sent before the failed result.
      if (!ok) {
        // Se da por caída: se cierra y se avisa.
        cerrarEnHilo(id)
        emitir(JSONObject().put("tipo", "impresora-caida").put("id", id))
      }
      resultado(pid, ok, motivo = if (ok) null else "fallo_envio")
    }
  }

  fun cerrar(id: String) {
    hilo.execute { cerrarEnHilo(id) }
  }

  private fun cerrarEnHilo(id: String) {
    // Removing first makes a second cerrar for the same id a no-op.
    when (val c = abiertas.remove(id)) {
      is Conexion.Usb -> runCatching { c.con.releaseInterface(c.intf); c.con.close() }
      is Conexion.Bt -> runCatching { c.socket.close() }
      null -> {}
    }
  }

  /** Si el device desconectado tenía una conexión abierta, la cierra y avisa
   *  con impresora-caida. */
  fun usbDesconectado(d: UsbDevice) {
    val id = idUsb(d)
    // Devices that were never opened produce no notice.
    hilo.execute {
      if (abiertas.containsKey(id)) {
        cerrarEnHilo(id)
        emitir(JSONObject().put("tipo", "impresora-caida").put("id", id))
      }
    }
  }

  /** Interfaz con endpoint bulk-OUT de salida. Prioriza clase 7 (Printer) pero
   *  cualquier bulk-OUT sirve. */
  private fun salidaBulk(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    // Interfaces of class Printer sort first; sortedBy is stable, so the rest keep their device
    // order. The first bulk OUT endpoint found wins.
    for (idx in (0 until d.interfaceCount).map { d.getInterface(it) }
          .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }) {
      for (e in 0 until idx.endpointCount) {
        val ep = idx.getEndpoint(e)
        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
            ep.direction == UsbConstants.USB_DIR_OUT) return idx to ep
      }
    }
    return null
  }

  private fun info(d: UsbDevice) = JSONObject()
    .put("id", idUsb(d)).put("tipo", "usb")
    .put("vendorId", d.vendorId).put("productId", d.productId)
    .put("serialNumber", runCatching { d.serialNumber }.getOrNull() ?: JSONObject.NULL)
    .put("name", d.productName ?: "Impresora USB")

  @SuppressLint("MissingPermission")
  private fun infoBt(d: BluetoothDevice) = JSONObject()
    .put("id", d.address).put("tipo", "bt").put("name", d.name ?: d.address)

  private fun resultado(pid: String, ok: Boolean, info: JSONObject? = null, motivo: String? = null) {
    emitir(JSONObject().put("tipo", "impresora").put("pid", pid).put("ok", ok)
      .apply { info?.let { put("info", it) }; motivo?.let { put("motivo", it) } })
  }

  companion object {
    /** UUID del Serial Port Profile (SPP). */
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
