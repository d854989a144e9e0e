/*
 * Robolectric tests for BrowserActivity, the in-app browser that opens a page from an intent.
 * `open` builds the activity with URL and title extras. The helpers then reach into its root
 * FrameLayout by child index: the WebView is at 0, CursorView at 1 and the status TextView at 3.
 * Scripts are read through the RecordingWebView shadow, which keeps every `evaluateJavascript`
 * call and its callback. Tests press keys, feed script results back through those callbacks and
 * advance the paused main looper. This lets them check what reaches the page as scripts and as
 * synthetic touches.
 */
package com.dravitix.player

import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BrowserActivityTest {

    /**
     * `setup()` runs the activity through create, start and resume. Checks on `isFinishing`
     * therefore see any finish that happens during launch.
     */
    private fun open(url: String?) = Robolectric.buildActivity(BrowserActivity::class.java,
        Intent().putExtra(BrowserActivity.EXTRA_URL, url).putExtra(BrowserActivity.EXTRA_TITLE, "Example")).setup().get()
    /**
     * `getChildAt(0)` of the content frame is the activity's own layout. Every other helper
     * indexes into that layout, so changing the child order breaks them all.
     */
    private fun root(a: BrowserActivity) = a.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    private fun web(a: BrowserActivity) = root(a).getChildAt(0) as WebView
    private fun cursor(a: BrowserActivity) = root(a).getChildAt(1) as CursorView
    private fun scripts(a: BrowserActivity) = Shadow.extract<RecordingWebView>(web(a)).scripts
    /**
     * Only the DOWN event carries `repeat`, so a held key can be simulated without a matching long
     * UP.
     */
    private fun key(a: BrowserActivity, code: Int, repeat: Int = 0) {
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
    }
    /**
     * The main looper is paused under Robolectric, so delayed posts run only when this advances
     * its clock by `ms`.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Events are copied with `MotionEvent.obtain` because the dispatched instance can be recycled
     * after the listener returns. Returning true consumes each touch.
     */
    private fun touches(a: BrowserActivity) = mutableListOf<MotionEvent>().also { l ->
        web(a).setOnTouchListener { _, e -> l += MotionEvent.obtain(e); true }
    }

    @Test
    fun browserOpensWebPagesAndGoesBackOrCloses() {
        // A missing URL and a non-web scheme both make the activity finish at once.
        assertTrue(open(null).isFinishing)
        assertTrue(open("intent://x").isFinishing)
        val a = open("https://example.org/")
        val web = shadowOf(web(a))
        assertEquals("https://example.org/", web.lastLoadedUrl)
        // The expected user agent has no "Mobile" token, so pages get their desktop layout.
        assertFalse(web(a).settings.userAgentString.contains("Mobile"))
        val status = root(a).getChildAt(3) as TextView
        assertEquals("Example", status.text)
        // After the page finishes, the title overlay must be gone within 1600 ms of looper time.
        web.webViewClient.onPageFinished(web(a), "https://example.org/")
        idle(1600)
        assertEquals(View.GONE, status.visibility)

        // BACK calls `goBack` while history exists. Once `canGoBack` is false, BACK closes the
        // activity.
        web.setCanGoBack(true)
        key(a, KeyEvent.KEYCODE_BACK)
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        key(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test
    fun certificateErrorsPassOnlyForLocalHosts() {
        val a = open("https://example.org/")
        val client = shadowOf(web(a)).webViewClient
        val cert = SslCertificate("a", "b", "c", "d")
        for ((host, local) in listOf("localhost" to true, "nas.local" to true, "router" to true,
            "10.1.2.3" to true, "172.31.0.9" to true, "192.168.1.20" to true, "169.254.3.4" to true,
            "172.32.0.9" to false, "8.8.8.8" to false, "example.com" to false, "10.1.2" to false,
            "[2001:db8::1]" to false, "[fe80::1]" to true, "[fd12:3456::5]" to true, "[::1]" to true)) {
            // `null` stays if neither `proceed` nor `cancel` is called, so that case also fails
            // the equality check. `host` is the assertion message.
            var proceeded: Boolean? = null
            val handler = object : SslErrorHandler() {
                override fun proceed() { proceeded = true }
                override fun cancel() { proceeded = false }
            }
            client.onReceivedSslError(web(a), handler, SslError(SslError.SSL_UNTRUSTED, cert, "https://$host/x"))
            assertEquals(host, local, proceeded)
        }
    }

    @Test
    fun loadErrorShowsAToast() {
        val a = open("http://example.org/")
        // The toast shows the error description formatted into `web_error`.
        shadowOf(web(a)).webViewClient.onReceivedError(web(a), -2, "net::ERR_NAME_NOT_RESOLVED", "http://example.org/")
        assertEquals(a.getString(R.string.web_error, "net::ERR_NAME_NOT_RESOLVED"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun focusModeDrivesTvnavAndTapsWhereOkPoints() {
        val a = open("https://example.org/")
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), "https://example.org/")
        // The injected script must contain the whole `tvnav.js` asset and end by calling
        // `refresh`, so the navigator is reset on each page load.
        val tvnav = a.assets.open("tvnav.js").bufferedReader().readText()
        assertTrue(scripts(a).last().first.let { it.contains(tvnav) && it.endsWith("window.__tvnav.refresh();})()") })
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(scripts(a).last().first.endsWith("__tvnav.move('down');})()"))

        val touched = touches(a)
        // OK runs a script whose callback returns either a point or "null". "null" must produce no
        // touch.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        scripts(a).last().second!!.onReceiveValue("null")
        assertTrue(touched.isEmpty())
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // The point is a pair of fractions of the WebView size. With x 0.5 and y 0.25, the tap
        // lands at half the width and a quarter of the height. The 60 ms idle lets the delayed
        // ACTION_UP arrive.
        scripts(a).last().second!!.onReceiveValue("{\"x\":0.5,\"y\":0.25}")
        idle(60)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touched.map { it.action })
        assertEquals(web(a).width * 0.5f, touched[0].x, 0.01f)
        assertEquals(web(a).height * 0.25f, touched[0].y, 0.01f)
    }

    @Test
    fun cursorModeMovesScrollsAndClicks() {
        val a = open("https://example.org/")
        val c = cursor(a)
        val hovers = mutableListOf<MotionEvent>()
        web(a).setOnHoverListener { _, e -> hovers += MotionEvent.obtain(e); true }
        web(a).setOnGenericMotionListener { _, e -> hovers += MotionEvent.obtain(e); true }
        // MENU switches to cursor mode, announces it in a toast and hides the focus navigator.
        key(a, KeyEvent.KEYCODE_MENU)
        assertEquals(a.getString(R.string.web_mode_cursor), ShadowToast.getTextOfLatestToast())
        assertTrue(scripts(a).last().first.endsWith("__tvnav.hide();})()"))

        val x = c.x0
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        val d = a.resources.displayMetrics.density
        // One plain press moves the cursor 12 dp, which is 12 × density pixels.
        assertEquals(x - 12 * d, c.x0, 0.01f)
        // With a repeat count of 5 the step is tripled. From x, one press then this event leaves x
        // − 12d − 36d.
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 5))
        assertEquals(x - 12 * d - 12 * d * 3f, c.x0, 0.01f)
        assertEquals(MotionEvent.ACTION_HOVER_MOVE, hovers.last().action)
        // Twenty more presses push past the left edge. The cursor clamps at 0, and the extra
        // movement becomes a scroll event with HSCROLL 1.5.
        repeat(20) { key(a, KeyEvent.KEYCODE_DPAD_LEFT) }
        assertEquals(0f, c.x0)
        assertEquals(MotionEvent.ACTION_SCROLL, hovers.last().action)
        assertEquals(1.5f, hovers.last().getAxisValue(MotionEvent.AXIS_HSCROLL))

        val touched = touches(a)
        // ENTER taps at the cursor, so the DOWN lands at x 0, the clamped edge.
        key(a, KeyEvent.KEYCODE_ENTER)
        idle(60)
        assertEquals(2, touched.size)
        assertEquals(0f, touched[0].x)

        // OK held toggles back to focus mode.
        for (r in 0..2) a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, r))
        // The release after a long press must not add a tap, so the count stays at the two touches
        // from ENTER.
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        assertEquals(a.getString(R.string.web_mode_focus), ShadowToast.getTextOfLatestToast())
        assertTrue(scripts(a).last().first.endsWith("__tvnav.refresh();})()"))
        assertEquals(2, touched.size)
    }
}
