/*
 * Checks connectNetwork and printImage against a local PrinterServer. The connect reply echoes the
 * address and opens no socket, the first print opens one, ESC sends the image raster and TSC sends
 * a label. tearDown destroys the module and closes the server.
 */
package com.valvanix.bridge

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkPrinterTest {
    private val module = newModule()
    private val server = PrinterServer()

    @After
    fun tearDown() {
        module.onActivityDestroy()
        server.close()
    }

    @Test
    fun connectNetworkConfiguresThePrinterAndConnectsOnFirstPrint() {
        // An address of only a space counts as missing.
        assertEquals("ipAddress is required", ask(module::connectNetwork, "ipAddress" to " ").getString("msg"))

        val reply = ask(module::connectNetwork, "ipAddress" to "127.0.0.1", "port" to server.port)
        assertEquals(0, reply.getIntValue("code"))
        assertEquals(true, reply.data["connected"])
        assertEquals(true, reply.data["deferredConnect"])
        assertEquals("127.0.0.1", reply.data["ipAddress"])
        assertEquals(server.port, reply.data["port"])
        assertTrue(reply.data.getString("message").isNotEmpty())
        // Waits long enough that a background connect would have been seen; zero connections shows
        // none was tried.
        Thread.sleep(1500)
        assertEquals(0, server.connections.get())
    }

    @Test
    fun printImageSendsTheEscRasterOfTheImage() {
        ask(module::connectNetwork, "ipAddress" to "127.0.0.1", "port" to server.port)
        // A data URL prefix is accepted as well as bare base64.
        val reply = ask(module::printImage, "imageBase64" to "data:image/png;base64," + halfDarkPng())
        assertEquals(true, reply.data["printed"])
        assertArrayEquals(escHalfDark(), server.awaitBytes(escHalfDark().size))
        // The print used one socket, opened by the deferred connect.
        assertEquals(1, server.connections.get())
    }

    @Test
    fun printImageSendsATsplLabelOnTsc() {
        // The command type is matched in lower case too.
        ask(module::connectNetwork, "ipAddress" to "127.0.0.1", "port" to server.port, "commandType" to "tsc")
        val reply = ask(module::printImage, "imageBase64" to halfDarkPng(), "count" to 2)
        assertEquals(true, reply.data["printed"])
        // The bitmap is 2 bytes (16 dots) wide and 4 rows high. printGraphicTsc's (width + 7) / 8
        // and (height + 7) / 8 therefore give SIZE 2 mm,1 mm, and PRINT carries the count of 2.
        val expected = "SIZE 2 mm,1 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,2,4,0,".toByteArray() +
            bytes(0, 0xFF, 0, 0xFF, 0, 0xFF, 0, 0xFF) + "\r\nPRINT 2\r\n".toByteArray()
        assertArrayEquals(expected, server.awaitBytes(expected.size))
    }

    @Test
    fun printImageReportsItsErrors() {
        // "Not connected" is reported before the options are checked.
        assertEquals("Printer is not connected", ask(module::printImage, "imageBase64" to halfDarkPng()).getString("msg"))
        ask(module::connectNetwork, "ipAddress" to "127.0.0.1", "port" to server.port)
        assertEquals("imageBase64 is required", ask(module::printImage).getString("msg"))
        // One base64 character decodes to no image, which is reported with code -1 and a "Print
        // image error" message.
        val bad = ask(module::printImage, "imageBase64" to "data:image/png;base64,A")
        assertEquals(-1, bad.getIntValue("code"))
        assertTrue(bad.getString("msg").startsWith("Print image error: "))
    }
}
