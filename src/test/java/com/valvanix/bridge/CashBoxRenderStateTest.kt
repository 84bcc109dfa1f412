/*
 * Covers the cash-box pulse, HTML rendering into an image, connection state and a few framework
 * helper calls. Network printers point at a local PrinterServer. Render calls are made from a
 * background thread, and the main looper is then run so the posted work starts. The test stands in
 * for the web engine by calling onPageFinished itself. tearDown destroys the module and closes the
 * server.
 */
package com.valvanix.bridge

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Region
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.internal.`ApiHelperForN$$ExternalSyntheticApiModelOutline0` as ApiHelper
import com.alibaba.fastjson.JSONObject
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CashBoxRenderStateTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val module = newModule(activity)
    private val server = PrinterServer()
    /**
     * The shadow of the main looper; render steps posted there run only when the test idles it or
     * moves its clock.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        module.onActivityDestroy()
        server.close()
    }

    /**
     * Connects to the local server in the given command language, ESC by default.
     */
    private fun connect(commandType: String = "ESC") =
        ask(module::connectNetwork, "ipAddress" to "127.0.0.1", "port" to server.port, "commandType" to commandType)

    /** Starts a render from another thread, as uni-app may, and lets the main looper start it. */
    private fun render(vararg options: Pair<String, Any?>): Replies {
        val replies = Replies()
        // join makes sure renderHtmlImage has returned before the looper is idled, so its posted
        // work is already queued.
        thread { module.renderHtmlImage(JSONObject(mapOf(*options)), replies) }.join()
        looper.idle()
        return replies
    }

    @Test
    fun openCashBoxPulsesTheDrawerOfAnEscPrinterOnly() {
        assertEquals("Printer is not connected", ask(module::openCashBox).getString("msg"))
        connect()
        assertEquals(true, ask(module::openCashBox).data["printed"])
        assertArrayEquals(bytes(0x1B, 0x70, 0, 0xFF, 0xFF), server.awaitBytes(5))

        connect("TSC")
        val failure = ask(module::openCashBox)
        assertEquals("Print failed", failure.getString("msg"))
        assertEquals(3, failure.getIntValue("code"))
    }

    @Test
    fun renderHtmlImageCapturesTheRenderedPageInBlackAndWhite() {
        assertEquals("html is required", ask(module::renderHtmlImage, "html" to "").getString("msg"))
        // A width of 100 gives an image 240 pixels wide, as asserted below.
        val replies = render("html" to "<p>Total 9.90</p>", "width" to 100, "waitDelay" to 50)
        val decor = activity.window.decorView as ViewGroup
        // The render view is the last child added to the decor view, with the WebView as its first
        // child.
        val holder = decor.getChildAt(decor.childCount - 1) as ViewGroup
        val webView = holder.getChildAt(0) as WebView
        // Robolectric's WebView renders nothing: the test plays the engine that reports the page finished.
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        // Moves the clock past the 50 ms waitDelay so the capture runs.
        looper.idleFor(Duration.ofMillis(50))

        val data = replies.next().data
        val png = Base64.decode(data.getString("imageBase64"), Base64.NO_WRAP)
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(240, data["width"])
        assertEquals(listOf(240, data["height"]), listOf(bitmap.width, bitmap.height))
        // imageByteLength is the size of the decoded PNG; imageBase64Length is the length of the
        // string.
        assertEquals(listOf(png.size, data.getString("imageBase64").length), listOf(data["imageByteLength"], data["imageBase64Length"]))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue(pixels.all { it == Color.BLACK || it == Color.WHITE })
        // After capture, the holder has been taken out of the window.
        assertNull(holder.parent)
    }

    @Test
    fun renderHtmlImageReportsAMissingActivityAndATimeout() {
        // A module built on the Application has no activity to render in, so it replies with an
        // error.
        val applicationModule = newModule(RuntimeEnvironment.getApplication())
        val noActivity = Replies().also { applicationModule.renderHtmlImage(JSONObject(mapOf("html" to "<p>x</p>")), it) }
        looper.idle()
        assertEquals("Render html image error: Android activity unavailable", noActivity.next().getString("msg"))

        // timeout 10 with no page-finished call gives nothing at 900 ms and an error reply by 1000
        // ms.
        val replies = render("html" to "<p>x</p>", "timeout" to 10)
        looper.idleFor(Duration.ofMillis(900))
        assertNull(replies.poll())
        looper.idleFor(Duration.ofMillis(100))
        assertEquals("Render html image error: Render html receipt timeout", replies.next(1).getString("msg"))
    }

    @Test
    fun connectionStateFollowsThePortAndDisconnectTearsThePrinterDown() {
        assertEquals(false, ask(module::getConnectionState).data["connected"])
        connect()
        // Connect is deferred until the first print, so this pulse opens the port before the state
        // is read.
        ask(module::openCashBox)
        assertEquals(true, ask(module::getConnectionState).data["connected"])

        assertEquals(false, ask(module::disconnect).data["connected"])
        assertEquals(false, ask(module::getConnectionState).data["connected"])
        assertEquals("Printer is not connected", ask(module::printImage, "imageBase64" to halfDarkPng()).getString("msg"))
        assertEquals("Printer is not connected", ask(module::openCashBox).getString("msg"))
    }

    @Test
    fun frameworkHelpersMakeTheirFrameworkCalls() {
        val view = View(activity)
        assertEquals(1, ApiHelper.createTouchDelegateInfo(mapOf(Region(Rect(0, 0, 10, 10)) to view)).regionCount)
        assertNotNull(ApiHelper.createTracingConfigBuilder().build())
        val mimeTypes = arrayOf("image/png")
        val editorInfo = EditorInfo().apply { contentMimeTypes = arrayOf("text/plain") }
        ApiHelper.setContentMimeTypes(editorInfo, mimeTypes)
        assertSame(mimeTypes, editorInfo.contentMimeTypes)
        val styleable = intArrayOf(android.R.attr.padding)
        ApiHelper.saveStyleableAttributeData(RecyclerView(activity), activity, styleable, null, activity.obtainStyledAttributes(styleable), 0, 0)
    }
}
