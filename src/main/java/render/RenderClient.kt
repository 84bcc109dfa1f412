/*
 * Starts the capture once the WebView reports that the page finished loading. It waits
 * postDelayMs, treating negative values as zero, then captures and reports through
 * HtmlRenderer.finishRender.
 */
package render

import android.os.Handler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

class RenderClient(
    val handler: Handler,
    val postDelayMs: Long,
    val holder: FrameLayout,
    val width: Int,
    val height: Int,
    val timeoutRunnable: Runnable,
    val finished: Ref.BooleanRef,
    val callback: (Result<RenderResult>) -> Unit,
    val webViewRef: Ref.ObjectRef<WebView?>,
    val containerRef: Ref.ObjectRef<FrameLayout?>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        // Give the page a moment to settle before capturing it
        handler.postDelayed(
            {
                val result = runCatching {
                    HtmlRenderer.captureRender(view, holder, width, height)
                }
                // The timeout is cancelled whether the capture succeeded or failed. If it had
                // already fired, finishRender ignores this result.
                handler.removeCallbacks(timeoutRunnable)
                HtmlRenderer.finishRender(finished, callback, webViewRef, containerRef, result)
            },
            postDelayMs.coerceAtLeast(0L),
        )
    }
}
