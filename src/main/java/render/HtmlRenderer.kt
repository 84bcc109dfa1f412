/*
 * Turns an HTML string into a pure black-and-white PNG and returns it as Base64 through a
 * callback. The work runs on the main looper. A WebView is built inside an off-screen holder
 * attached to the current activity's decor view, the page is loaded, and RenderClient captures it
 * after a settle delay. A timeout runnable races that capture, and both paths end in finishRender.
 * The shared finished flag lets finishRender act only once, tearing down the WebView and holder
 * before calling back.
 */
package render

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import app.printer.usb.HtmlImageRenderCallback
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.roundToInt

object HtmlRenderer {
    fun render(
        context: Context,
        html: String,
        width: Int,
        postDelayMs: Long,
        timeoutMs: Long,
        height: Int,
        callback: HtmlImageRenderCallback,
    ) {
        // Width is clamped to 240..832 and height to 1..30000. For example, a requested width of
        // 1000 becomes 832 and a height of 0 becomes 1. The height sizes the holder and caps the
        // captured image.
        val safeWidth = width.coerceIn(240, 832)
        val safeHeight = height.coerceIn(1, 30000)
        val mainHandler = Handler(Looper.getMainLooper())
        // Creating the WebView and changing the view hierarchy happen on the main thread, so the
        // whole render is posted there whichever thread called render.
        mainHandler.post {
            runRender(
                context = context,
                handler = mainHandler,
                postDelayMs = postDelayMs,
                timeoutMs = timeoutMs,
                safeWidth = safeWidth,
                safeHeight = safeHeight,
                html = html,
                callback = callback,
            )
        }
    }

    fun runRender(
        context: Context,
        handler: Handler,
        postDelayMs: Long,
        timeoutMs: Long,
        safeWidth: Int,
        safeHeight: Int,
        html: String,
        callback: (Result<RenderResult>) -> Unit,
    ) {
        // These refs are shared with the timeout runnable and RenderClient, so whichever side ends
        // first clears the same WebView and holder, and the flag silences the other side.
        val finished = Ref.BooleanRef()
        val webViewRef = Ref.ObjectRef<WebView?>()
        val containerRef = Ref.ObjectRef<FrameLayout?>()

        // Walks the ContextWrapper chain from the given context to the first Activity. A context
        // with no Activity in its chain yields null, which fails the render below.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity } as? Activity

        val timeoutRunnable = Runnable {
            onRenderTimeout(
                finished = finished,
                callback = callback,
                webViewRef = webViewRef,
                containerRef = containerRef,
            )
        }
        // The timeout is at least one second, so a timeoutMs of 0 or a negative value still waits
        // 1000 ms.
        handler.postDelayed(timeoutRunnable, timeoutMs.coerceAtLeast(1000L))

        try {
            val actualActivity = activity ?: run {
                // The timeout is cancelled before reporting failure, so it does not run again
                // after this result has been delivered.
                handler.removeCallbacks(timeoutRunnable)
                return finishRender(
                    finished = finished,
                    callback = callback,
                    webViewRef = webViewRef,
                    containerRef = containerRef,
                    result = Result.failure(Exception("Android activity unavailable")),
                )
            }
            val decorView = actualActivity.window?.decorView as? ViewGroup ?: run {
                handler.removeCallbacks(timeoutRunnable)
                return finishRender(
                    finished = finished,
                    callback = callback,
                    webViewRef = webViewRef,
                    containerRef = containerRef,
                    result = Result.failure(Exception("Android decor view unavailable")),
                )
            }

            // Off-screen holder attached to the decor view so the WebView gets laid out
            val holder = FrameLayout(actualActivity).apply {
                setBackgroundColor(Color.WHITE)
                // Shifting left by the width plus 1000 pixels keeps the holder outside the visible
                // window while it stays attached and can be laid out.
                translationX = -(safeWidth.toFloat() + 1000f)
                translationY = 0f
                clipChildren = false
                clipToPadding = false
            }
            containerRef.element = holder

            decorView.addView(holder, FrameLayout.LayoutParams(safeWidth, safeHeight))

            val view = WebView(actualActivity)
            webViewRef.element = view
            view.setBackgroundColor(Color.WHITE)
            view.isVerticalScrollBarEnabled = false
            view.isHorizontalScrollBarEnabled = false
            // With scripts and DOM storage off, the capture shows only the static markup and
            // styles.
            view.settings.javaScriptEnabled = false
            view.settings.domStorageEnabled = false
            view.settings.loadWithOverviewMode = false
            view.settings.useWideViewPort = false
            // A 100 percent initial scale, with wide viewport and overview mode off, keeps the
            // page from being zoomed to fit.
            view.setInitialScale(100)
            // postDelayMs is the settle delay after page load, not the overall timeout.
            view.webViewClient = RenderClient(
                handler = handler,
                postDelayMs = postDelayMs,
                holder = holder,
                width = safeWidth,
                height = safeHeight,
                timeoutRunnable = timeoutRunnable,
                finished = finished,
                callback = callback,
                webViewRef = webViewRef,
                containerRef = containerRef,
            )
            holder.addView(view, FrameLayout.LayoutParams(safeWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Loading completes in RenderClient.onPageFinished, which schedules the capture.
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        } catch (error: Exception) {
            // Any setup exception cancels the timeout and reports failure, and finishRender
            // detaches whatever views were already added.
            handler.removeCallbacks(timeoutRunnable)
            finishRender(
                finished = finished,
                callback = callback,
                webViewRef = webViewRef,
                containerRef = containerRef,
                result = Result.failure(error),
            )
        }
    }

    /**
     * The finished flag makes this run at most once per render, so a later timeout or capture
     * returns immediately. Both refs are cleared before teardown, and each teardown block is
     * wrapped in runCatching so a throwing view call cannot stop the callback.
     */
    fun finishRender(
        finished: Ref.BooleanRef,
        callback: (Result<RenderResult>) -> Unit,
        webViewRef: Ref.ObjectRef<WebView?>,
        containerRef: Ref.ObjectRef<FrameLayout?>,
        result: Result<RenderResult>,
    ) {
        if (finished.element) return
        finished.element = true
        webViewRef.element?.let { wv ->
            webViewRef.element = null
            runCatching {
                wv.stopLoading()
                wv.loadUrl("about:blank")
                wv.removeAllViews()
                wv.destroy()
            }
        }
        val holder = containerRef.element
        containerRef.element = null
        runCatching {
            (holder?.parent as? ViewGroup)?.removeView(holder)
        }
        callback(result)
    }

    /**
     * This is called by the delayed runnable from runRender. If a capture already finished, the
     * flag makes it a no-op.
     */
    fun onRenderTimeout(
        finished: Ref.BooleanRef,
        callback: (Result<RenderResult>) -> Unit,
        webViewRef: Ref.ObjectRef<WebView?>,
        containerRef: Ref.ObjectRef<FrameLayout?>,
    ) {
        finishRender(
            finished = finished,
            callback = callback,
            webViewRef = webViewRef,
            containerRef = containerRef,
            result = Result.failure(Exception("Render html receipt timeout")),
        )
    }

    /**
     * Measures the loaded WebView, draws it into a bitmap, thresholds every pixel to black or
     * white, and encodes the result as PNG.
     */
    fun captureRender(view: WebView, holder: FrameLayout, width: Int, height: Int): RenderResult {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
        // Takes the larger of the measured height and the scaled content height, capped at the
        // requested height. For example, contentHeight 400 at scale 1.0 gives 400, and with a
        // height of 300 that is capped to 300.
        val renderedHeight = maxOf(
            view.measuredHeight,
            ceil(view.contentHeight * view.scale).roundToInt().coerceAtLeast(1),
        ).coerceAtMost(height)

        // The holder and the WebView are both laid out at exactly width by renderedHeight, so the
        // drawing fills the bitmap.
        holder.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(renderedHeight, View.MeasureSpec.EXACTLY))
        holder.layout(0, 0, width, renderedHeight)
        view.layout(0, 0, width, renderedHeight)
        view.invalidate()

        val source = Bitmap.createBitmap(width, renderedHeight, Bitmap.Config.ARGB_8888)
        Canvas(source).apply {
            // Filling with white first means any transparent parts of the page end up white.
            drawColor(Color.WHITE)
            view.draw(this)
        }

        // Convert to pure black and white: transparent or light pixels become white
        val hardThreshold = 215
        // One row buffer is reused for every row, so pixels are read and written a row at a time.
        val rowPixels = IntArray(width)
        for (y in 0 until source.height) {
            source.getPixels(rowPixels, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                val pixel = rowPixels[x]
                rowPixels[x] = when {
                    // Mostly transparent pixels become white. Otherwise the weighted luminance
                    // decides: grey (200,200,200) gives 200, which is below 215 and becomes black,
                    // while (230,230,230) becomes white.
                    Color.alpha(pixel) < 128 -> Color.WHITE
                    ((Color.red(pixel) * 299) + (Color.green(pixel) * 587) + (Color.blue(pixel) * 114)) / 1000 < hardThreshold -> Color.BLACK
                    else -> Color.WHITE
                }
            }
            source.setPixels(rowPixels, 0, width, 0, y, width, 1)
        }

        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect. The bitmap is recycled once
        // its bytes are written.
        source.compress(Bitmap.CompressFormat.PNG, 100, output)
        source.recycle()
        val imageBytes = output.toByteArray()

        // NO_WRAP gives a single-line Base64 string. imageByteLength is the raw PNG size before
        // encoding.
        return RenderResult(
            imageBase64 = Base64.encodeToString(imageBytes, Base64.NO_WRAP),
            width = width,
            height = renderedHeight,
            imageByteLength = imageBytes.size,
        )
    }
}
