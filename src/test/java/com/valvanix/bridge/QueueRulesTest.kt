/*
 * Tests the printer queue through MemoryPrinter, a PrinterTask whose port writes into a byte
 * buffer and counts ports created and write attempts. Its flags make opening or writing fail, or
 * drop the link at a write. With these, tests trace order, retry counts, failure replies through
 * ConnectCallback and PrintCallback, and how tall images are split. tearDown cancels the printer's
 * timer and destroys the module.
 */
package com.valvanix.bridge

import android.app.Application
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import app.printer.usb.ConnectCallback
import app.printer.usb.PrintCallback
import com.gprinter.bean.PrinterDevices
import com.gprinter.io.PortManager
import com.gprinter.utils.Command
import graphic.GraphicParam
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Vector
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import mission.GPrinterMission
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import printer.PrinterTask

/**
 * A printer whose port lives in memory: it opens and takes writes unless told otherwise; with
 * dropsLink the link goes down at a write and will not open again.
 */
class MemoryPrinter(override val context: Application) : PrinterTask("MemoryPrinter") {
    override val macAddress = ""
    override val command: Command? = Command.ESC
    /**
     * The bytes of every successful write, in order.
     */
    val written = ByteArrayOutputStream()
    /**
     * Counts createPort calls, one per connect attempt.
     */
    val ports = AtomicInteger()
    /**
     * Counts every write call, including failed ones.
     */
    val writeAttempts = AtomicInteger()
    @Volatile var opens = true
    @Volatile var writes = true
    @Volatile var dropsLink = false

    override fun createPort(): PortManager {
        ports.incrementAndGet()
        // The command language is set as each port is made.
        currentCommand = command
        // Port events go to the printer's own printerCallback.
        return object : PortManager(PrinterDevices.Build().setCallbackListener(printerCallback).build()) {
            override fun open() = if (opens) Unit else throw IOException("refused")
            override fun close() {}
            override fun write(bytes: ByteArray) {
                writeAttempts.incrementAndGet()
                // Clears the printer's port and blocks later opens. This write still succeeds or
                // fails according to writes.
                if (dropsLink) {
                    opens = false
                    port = null
                }
                if (!writes) throw IOException("paper out")
                written.write(bytes)
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class QueueRulesTest {
    private val module = newModule()
    private val printer = MemoryPrinter(RuntimeEnvironment.getApplication())
    private val replies = Replies()

    @After
    fun tearDown() {
        printer.timer?.cancel()
        module.onActivityDestroy()
    }

    /**
     * A mission that carries the given byte values.
     */
    private fun mission(vararg values: Int) = GPrinterMission(Vector(bytes(*values).toList()))

    @Test
    fun missionsPrintInOrderOnOneOpenPort() {
        listOf(1, 2, 3).forEach { printer.submit(mission(it)) }
        waitUntil { printer.written.size() == 3 }
        assertArrayEquals(bytes(1, 2, 3), printer.written.toByteArray())
        assertEquals(1, printer.ports.get())
    }

    @Test
    fun aFailedConnectIsReportedOnceAndItsMissionDropped() {
        // With opens false, the connect fails and is reported once, with code -2, and its mission
        // is dropped. Once opens is true, the next mission prints and nothing more is reported.
        printer.connectHandler = ConnectCallback(Ref.BooleanRef(), module, replies)
        printer.opens = false
        printer.submit(mission(1))
        val failure = replies.next()
        assertEquals("Connection failed", failure.getString("msg"))
        assertEquals(-2, failure.getIntValue("code"))
        waitUntil { printer.hasNoMissions() }

        printer.opens = true
        printer.submit(mission(2))
        waitUntil { printer.written.size() == 1 }
        assertArrayEquals(bytes(2), printer.written.toByteArray())
        assertNull(replies.poll())
    }

    @Test
    fun aConnectThatThrowsReportsMinusThree() {
        val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
        val device = attachUsb(usb, 2, UsbConstants.USB_CLASS_PRINTER, null, permitted = true)
        // Removing the device right after connectUSB leaves createPort's lookup with no match, so
        // connecting throws; that is reported as code -3.
        module.connectUSB(com.alibaba.fastjson.JSONObject(mapOf("vendorId" to 0x6868, "productId" to 2)), replies)
        shadowOf(usb).removeUsbDevice(device)
        val failure = replies.next()
        assertEquals("Connection failed", failure.getString("msg"))
        assertEquals(-3, failure.getIntValue("code"))
    }

    @Test
    fun aFailingMissionIsTriedMaxRetriesTimesThenReportedAndDropped() {
        printer.printHandler = PrintCallback(Ref.BooleanRef(), module, replies)
        printer.writes = false
        printer.submit(mission(1))
        val failure = replies.next()
        assertEquals("Print failed", failure.getString("msg"))
        assertEquals(-1, failure.getIntValue("code"))
        // The write was tried maxRetries (3) times before the -1 reply.
        assertEquals(printer.maxRetries, printer.writeAttempts.get())

        printer.writes = true
        // The next mission prints on the first try, and the failure is not reported again.
        printer.submit(mission(2))
        waitUntil { printer.written.size() == 1 }
        assertNull(replies.poll())
    }

    @Test
    fun aReportedMissionIsDroppedWhenTheLinkIsDownAndWillNotReconnect() {
        printer.dropsLink = true
        // One round writes successfully and replies 0; the other fails and replies -1. Both times
        // the link drops at the write.
        for (writes in listOf(true, false)) {
            printer.opens = true
            printer.writes = writes
            // Each round counts its own ports.
            printer.ports.set(0)
            printer.printHandler = PrintCallback(Ref.BooleanRef(), module, replies)
            printer.submit(mission(1))
            assertEquals(if (writes) 0 else -1, replies.next().getIntValue("code"))
            waitUntil { printer.hasNoMissions() }
            // The port that took the write, then one reconnect attempt.
            assertEquals(2, printer.ports.get())
        }
    }

    @Test
    fun tallImagesGoOutInStripsAndCountCopies() {
        val png = android.util.Base64.decode(halfDarkPng(height = 5), android.util.Base64.DEFAULT)
        // A count of 0 makes printGraphicEsc write nothing, so the 9 follows the two copies from
        // the first mission.
        printer.submit(GraphicParam(png, 0, 2, 4, 0, true).apply { count = 2 })
        printer.submit(GraphicParam(png, 0, 2, 4, 0, true).apply { count = 0 })
        printer.submit(mission(9))
        // One copy is the initialize command, the raster strips, then the feed-and-cut command, as
        // printGraphicEsc builds them.
        val copy = bytes(0x1B, 0x40) + halfDarkRaster(2) + halfDarkRaster(2) + halfDarkRaster(1) + bytes(0x1B, 0x64, 3, 0x1D, 0x56, 1)
        // Byte 9 is written last, after both graphic missions.
        waitUntil { printer.written.toByteArray().lastOrNull() == 9.toByte() }
        assertArrayEquals(copy + copy + bytes(9), printer.written.toByteArray())
    }
}
