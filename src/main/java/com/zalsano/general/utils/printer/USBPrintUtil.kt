package com.zalsano.general.utils.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.zalsano.general.utils.Logger

/** Sends raw bytes to the first USB printer (interface class 7, else any bulk OUT endpoint). */
class USBPrintUtil private constructor(context: Context) {
    private val app = context.applicationContext ?: context
    private val manager get() = app.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** The open printer connection, if any (tests read what was sent through its shadow). */
    var connection: UsbDeviceConnection? = null
        private set
    private var endpoint: UsbEndpoint? = null

    /** Finds, asks permission for, opens and claims the printer; true when it is ready. */
    @Synchronized
    fun init(): Boolean {
        if (connection != null) return true
        val usb = manager ?: return false
        val found = usb.deviceList.values.flatMap { d ->
            (0 until d.interfaceCount).mapNotNull { i -> d.getInterface(i).let { itf -> bulkOut(itf)?.let { Triple(d, itf, it) } } }
        }
        val (device, itf, ep) = found.firstOrNull { it.second.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
            ?: found.firstOrNull() ?: return false
        if (!usb.hasPermission(device)) {
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(app.packageName)
            runCatching { usb.requestPermission(device, PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_IMMUTABLE)) }
            return false
        }
        val conn = usb.openDevice(device) ?: return false
        if (!conn.claimInterface(itf, true)) {
            conn.close()
            return false
        }
        connection = conn
        endpoint = ep
        return true
    }

    /** Writes [bytes] in chunks; false when there is no printer or a transfer fails. */
    @Synchronized
    fun send(bytes: ByteArray): Boolean {
        if (!init()) return false
        val conn = connection!!
        var offset = 0
        while (offset < bytes.size) {
            val chunk = bytes.copyOfRange(offset, minOf(bytes.size, offset + CHUNK))
            if (conn.bulkTransfer(endpoint, chunk, chunk.size, TIMEOUT) < 0) {
                Logger.e("USB print failed at $offset")
                conn.close()
                connection = null
                return false
            }
            offset += chunk.size
        }
        return true
    }

    private fun bulkOut(itf: UsbInterface): UsbEndpoint? = (0 until itf.endpointCount).map { itf.getEndpoint(it) }
        .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.zalsano.general.USB_PERMISSION"
        private const val CHUNK = 16384
        private const val TIMEOUT = 3000

        private var instance: USBPrintUtil? = null

        /** One instance per application (a new application, as in tests, gets a new one). */
        @Synchronized
        fun getInstance(context: Context): USBPrintUtil {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.app === app } ?: USBPrintUtil(app).also { instance = it }
        }
    }
}
