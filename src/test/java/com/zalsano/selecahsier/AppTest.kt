/*
 * Gives the Robolectric tests one local server per JVM, started lazily and published to the app
 * through a system property. Before each test it grants the permissions the app asks for. Helpers
 * log a cashier in, drive the main looper until a condition holds, and attach a USB printer whose
 * output can be read back. Subclasses log in before launching screens, then use waitUntil so that
 * work on IO threads can post back before they check anything.
 */
package com.zalsano.selecahsier

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tencent.mmkv.MMKV
import com.zalsano.general.utils.Constants
import com.zalsano.general.utils.printer.USBPrintUtil
import com.zalsano.selecahsier.repository.LoginRepository
import com.zalsano.stubs.server.ServerStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Base of the tests: the server stand-in on this machine, permissions granted, helpers to wait for the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp")
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val kv: MMKV get() = MMKV.defaultMMKV()

    @Before
    fun startServer() {
        // Touching the lazy property starts the server on the first test only and sets its address
        // before the test body runs. Later tests reuse the same server.
        server
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    /** Runs the main looper until [done] holds (the app works on IO threads and posts back). */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first runs whatever background work has posted to the main thread, so done()
            // sees its effects. The check fails with "timed out" once the deadline passes, and the
            // sleep gives IO threads time between polls.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Advances the main looper's clock (countdowns, delays on the main thread). */
    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Logs a cashier in through the app's own login repository, as LoginActivity does. */
    fun login(user: String = "cashier") = runBlocking {
        // Runs the repository call synchronously, with the password hashed by Constants.md5 and
        // the device id as sn. The Result is returned, but nothing here checks it, so a failed
        // login only shows up in later steps.
        LoginRepository(Dispatchers.IO).login(
            hashMapOf("username" to user, "password" to Constants.md5("123456"),
                "sn" to Constants.deviceUniqueId, "merchantNo" to "100001")
        )
    }

    /** Attaches a USB printer with permission; returns a reader of what the app sent to it. */
    fun attachPrinter(): () -> ByteArray {
        val itf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        itf.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        val config = UsbConfiguration(1, "config", 0, 50).apply { setInterfaces(arrayOf(itf)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "POS", "Printer", "1.0",
            arrayOf(config), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
        // Passing true registers the device with permission already granted, so the app can open
        // it without a permission prompt.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return {
            // The reader does its work only when called, after the app has printed. It reads from
            // the connection the print utility opened, and !! fails the test if none was opened.
            val conn = USBPrintUtil.getInstance(app).connection!!
            val input = shadowOf(conn).outgoingDataStream
            val out = ByteArrayOutputStream()
            val end = System.currentTimeMillis() + 20_000
            // Copies one byte at a time until the last three bytes equal CUT, so the returned
            // array always ends with that sequence. It fails with "nothing printed" after 20
            // seconds.
            while (out.size() < 3 || !out.toByteArray().takeLast(3).toByteArray().contentEquals(CUT)) {
                check(System.currentTimeMillis() < end) { "nothing printed" }
                if (input.available() > 0) out.write(input.read()) else Thread.sleep(10)
            }
            out.toByteArray()
        }
    }

    companion object {
        private val CUT = byteArrayOf(0x1D, 0x56, 0x01)
        /**
         * Kept in the companion, so every test class in the JVM shares one server. start() returns
         * the port, and that port becomes part of the base address stored in the
         * selecahsier.server property.
         */
        val server: ServerStandIn by lazy {
            ServerStandIn(File("stubs/server/data.json")).also {
                System.setProperty("selecahsier.server", "http://127.0.0.1:${it.start()}")
            }
        }
    }
}
