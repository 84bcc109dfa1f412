/*
 * Test helpers for GPrinterModule. A module can be bound to a Robolectric Activity and called the
 * way the host calls a @UniJSMethod, with the test waiting on the Replies queue for the answer.
 * Other helpers build the exact ESC/POS bytes expected for a 16-pixel-wide image that is half
 * black, and run a loopback TCP server that records what a network print sends. A fake USB printer
 * can also be registered with Robolectric's UsbManager.
 */
package com.valvanix.bridge

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Base64
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Collects what a module answers JavaScript, in order. */
class Replies : UniJSCallback {
    private val queue = LinkedBlockingQueue<JSONObject>()

    override fun invoke(data: Any?) {
        // The cast throws for a reply that is not a JSONObject, null included, so a malformed
        // answer fails inside the module's own call.
        queue.add(data as JSONObject)
    }

    /**
     * Waits up to seconds for the oldest reply; if none arrives by then, the test fails with
     * AssertionError.
     */
    fun next(seconds: Long = 20): JSONObject = queue.poll(seconds, TimeUnit.SECONDS) ?: throw AssertionError("no reply")

    /**
     * Returns at once, null when nothing is queued, so a test can check that no further reply
     * came.
     */
    fun poll(): JSONObject? = queue.poll()
}

/**
 * setup() drives the Activity through its lifecycle up to resume before its context is handed to
 * the module.
 */
fun newModule(context: Context = Robolectric.buildActivity(Activity::class.java).setup().get()) =
    GPrinterModule().apply { mUniSDKInstance = UniSDKInstance(context) }

/** Calls a @UniJSMethod the way uni-app does and waits for its one reply. */
fun ask(method: (JSONObject?, UniJSCallback?) -> Unit, vararg options: Pair<String, Any?>, replies: Replies = Replies()): JSONObject {
    // The pairs become the options object, so ask(m, "a" to 1) passes {"a":1}; replies after the
    // first stay queued in replies.
    method(JSONObject(mapOf(*options)), replies)
    return replies.next()
}

val JSONObject.data: JSONObject get() = getJSONObject("data")

/** A PNG whose left half (the first 8 columns of 16) is black and the rest white. */
fun halfDarkPng(height: Int = 4): String {
    val bitmap = Bitmap.createBitmap(16, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    // Columns 0 to 7 are black on white, so rasterBits packs each row to 0xFF then 0x00, which is
    // what halfDarkRaster expects.
    for (y in 0 until height) for (x in 0 until 8) bitmap.setPixel(x, y, Color.BLACK)
    val png = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument has no effect and the decoded pixels match exactly.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
    return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
}

/**
 * toByte keeps the low eight bits, so 0xFF becomes -1.
 */
fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** GS v 0 with rows of halfDarkPng. */
fun halfDarkRaster(rows: Int) = bytes(0x1D, 0x76, 0x30, 0, 2, 0, rows, 0) + ByteArray(rows * 2) { if (it % 2 == 0) -1 else 0 }

/** The ESC/POS job for halfDarkPng: initialize, the raster, feed and cut. */
fun escHalfDark(height: Int = 4) = bytes(0x1B, 0x40) + halfDarkRaster(height) + bytes(0x1B, 0x64, 3, 0x1D, 0x56, 1)

/** A network printer on 127.0.0.1 that keeps every byte it is sent. */
class PrinterServer : AutoCloseable {
    // Port 0 asks for any free port, with a backlog of 5, bound to loopback only.
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private val received = ByteArrayOutputStream()
    val port = server.localPort
    // Counts accepted clients.
    val connections = AtomicInteger()

    init {
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    // accept throws once close() shuts the socket; runCatching then ends the loop
                    // and this thread quietly.
                    val client = server.accept()
                    connections.incrementAndGet()
                    // Each client is drained on its own thread into the one shared buffer; its
                    // writes are synchronized, but bytes from clients sending at once may
                    // interleave.
                    thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(received) } }
                }
            }
        }
    }

    fun awaitBytes(size: Int): ByteArray {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms until size bytes have arrived or 10 s have passed; a timeout raises
        // nothing, and the caller compares what it gets.
        while (received.size() < size && System.currentTimeMillis() < end) Thread.sleep(20)
        // The extra 100 ms lets bytes beyond size arrive, so a job that sends too much shows up as
        // a longer array.
        Thread.sleep(100)
        // Returns everything received across all connections so far; the buffer is never cleared.
        return received.toByteArray()
    }

    // Closes only the listening socket; accepted client sockets stay open until the sender closes
    // them.
    override fun close() = server.close()
}

/**
 * Polls every 20 ms and fails with AssertionError once 15 s pass without check() returning true.
 */
fun waitUntil(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached")
        Thread.sleep(20)
    }
}

/** Attaches a USB device with one interface of the given class and a bulk OUT endpoint. */
fun attachUsb(usbManager: UsbManager, id: Int, interfaceClass: Int, serial: String?, permitted: Boolean): UsbDevice {
    // UsbPort takes the first interface of class USB_CLASS_PRINTER, so passing any other class
    // makes its first{} throw and openPort report failure.
    val usbInterface = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
    // Address 0x01 has bit 7 clear, so its direction is USB_DIR_OUT; together with the bulk type,
    // that is the endpoint UsbPort looks for.
    usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val configuration = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
    val serialReader = object : IUsbSerialReader.Stub() {
        // A null serial makes reading the device's serial number throw SecurityException.
        override fun getSerial(packageName: String?) = serial ?: throw SecurityException("no access")
    }
    val device = UsbDevice.Builder("/dev/bus/usb/001/00$id", 0x6868, id, 0, 0, 0, "Maker", "Printer $id", "1.0",
        arrayOf(configuration), serial, false, false, false, false, false).build(serialReader)
    // Registers the device with Robolectric's shadow UsbManager, with permitted as its permission
    // state.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
    return device
}
