package com.dravitix.player

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.content.Intent

/**
 * JS <-> Kotlin bridge over one interface: AndroidBridge.
 *
 * Every command is posted to the main thread before it touches the activity.
 */
class Bridge(private val activity: MainActivity) {

    private val main = Handler(Looper.getMainLooper())

    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread, so each
     * command is posted to the main looper and the JS call returns before the command runs.
     */
    private fun ui(f: () -> Unit) { main.post(f) }

    // ---------- commands ----------

    @JavascriptInterface
    fun videoLoad(url: String, hls: Boolean, referer: String, ua: String) {
        ui { activity.video.load(url, hls, referer, ua) }
    }
    @JavascriptInterface fun videoPlay()     { ui { activity.video.play() } }
    @JavascriptInterface fun videoPause()    { ui { activity.video.pause() } }
    /**
     * JS numbers arrive as Double; toLong drops the fraction, so 1500.9 seeks to 1500.
     */
    @JavascriptInterface fun videoSeek(ms: Double) { ui { activity.video.seek(ms.toLong()) } }
    @JavascriptInterface fun videoStop()     { ui { activity.video.stop() } }

    /** Place the video viewport relative to the WebView, above or below the page. */
    @JavascriptInterface
    fun videoRect(x: Int, y: Int, w: Int, h: Int, onTop: Boolean) {
        ui { activity.video.rect(x, y, w, h, onTop) }
    }
    @JavascriptInterface fun videoAudio(index: Int) { ui { activity.video.audio(index) } }

    // ---------- misc ----------

    @JavascriptInterface fun model(): String = (Build.MANUFACTURER + " " + Build.MODEL).trim()

    /** Current width of the WebView in pixels. */
    @JavascriptInterface fun viewWidth(): Int = activity.web.width

    /** Open an http(s) page in BrowserActivity; other schemes are ignored. */
    @JavascriptInterface
    fun openBrowser(url: String, title: String) {
        ui {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                activity.startActivity(
                    Intent(activity, BrowserActivity::class.java)
                        .putExtra(BrowserActivity.EXTRA_URL, url)
                        .putExtra(BrowserActivity.EXTRA_TITLE, title))
            }
        }
    }

    @JavascriptInterface fun exit() { ui { activity.finish() } }

    /** Consume the pending shortcut target (tv / radio / web).
     *  Cold start only; warm shortcuts are pushed to App.openShortcut() live. */
    @JavascriptInterface
    fun launchTarget(): String {
        // Read-then-clear makes the target one-shot: a second call returns "". This runs on the
        // bridge thread, not via ui; @Volatile makes the main-thread write from onCreate visible
        // here.
        val t = activity.pendingOpen
        activity.pendingOpen = ""
        return t
    }
}
