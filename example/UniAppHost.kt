// Plays the uni-app host on Robolectric (the Android stand-in): creates the module registered in
// package.json and calls it line by line from a file.
// mvn -B -q test -Dtest=UniAppHost -Dcalls=example/calls.txt
import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Gives the test an Android environment in the JVM. run builds the plugin's module once, then
 * replays every call line from the file named by the calls system property, printing each reply
 * before the next line is sent.
 */
@RunWith(RobolectricTestRunner::class)
class UniAppHost {
    /**
     * The activity handed to the module's UniSDKInstance; its window's view tree is searched for
     * WebViews while a reply is awaited.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Remembers each WebView already told its page finished, so onPageFinished fires at most once
     * per view even though the search repeats every wait round.
     */
    private val finishedPages = mutableSetOf<WebView>()

    @Test
    fun run() {
        // Takes the first Android plugin whose type is "module"; first throws when none matches,
        // so the run ends before any call is made.
        val plugin = JSON.parseObject(File("package.json").readText()).getJSONObject("_dp_nativeplugin")
            .getJSONObject("android").getJSONArray("plugins").map { it as JSONObject }.first { it["type"] == "module" }
        // The class must have a public no-argument constructor.
        val module = Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance() as UniModule
        module.mUniSDKInstance = UniSDKInstance(activity)
        // The user accepts the app's Bluetooth permission prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

        File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val name = line.substringBefore(' ')
            // A line with no space gives "{}", so the method gets empty options.
            val options = JSON.parseObject(line.substringAfter(' ', "{}"))
            // Only public methods marked @UniJSMethod can be called; an unknown name throws and
            // stops the run.
            val method = module.javaClass.methods.first { it.name == name && it.isAnnotationPresent(UniJSMethod::class.java) }
            // The first reply releases the wait; later replies are only printed.
            val replied = CountDownLatch(1)
            method.invoke(module, options, object : UniJSCallback {
                override fun invoke(data: Any?) {
                    println("$name -> $data")
                    replied.countDown()
                }
            })
            val end = System.currentTimeMillis() + 30_000
            // Each round runs main-looper work due within 10 ms, finishes any newly loaded pages
            // and sleeps 10 ms so work on other threads can reply. It gives up after 30 s.
            while (replied.count > 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                finishLoadingPages(activity.window.decorView)
                Thread.sleep(10)
            }
            // A call with no reply does not stop the run; the next line is still sent.
            if (replied.count > 0) println("$name -> no reply within 30 s")
        }
        // Lets the module release its printer and pending requests after the last call.
        module.onActivityDestroy()
    }

    /** The web engine's part: a WebView with a page loading is told the page finished. */
    private fun finishLoadingPages(view: View) {
        // lastLoadDataWithBaseURL is set once loadDataWithBaseURL has been called. add returns
        // false for a view already handled, which keeps the page-finished event single.
        if (view is WebView && shadowOf(view).lastLoadDataWithBaseURL != null && finishedPages.add(view)) {
            shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
        }
        // Walks the whole tree depth-first from the decor view.
        if (view is ViewGroup) (0 until view.childCount).forEach { finishLoadingPages(view.getChildAt(it)) }
    }
}
