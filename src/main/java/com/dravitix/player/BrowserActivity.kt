/*
 * Shows one http or https page full-screen in a WebView and drives it with a TV remote in one of
 * two modes. In focus mode, arrow and OK keys are sent as calls on the page script window.__tvnav
 * through nav. In cursor mode, they move the CursorView and send synthetic mouse and touch events
 * to the WebView. The shared flag cursorMode picks the path, and the web clients re-inject the
 * script after page commits and history changes. fullView records a page element shown
 * full-screen, and key handling checks it before anything else: arrows go to that view, and Back
 * closes it.
 */
package com.dravitix.player

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

class BrowserActivity : Activity() {

    companion object {
        const val EXTRA_URL = "com.dravitix.player.URL"
        const val EXTRA_TITLE = "com.dravitix.player.TITLE"
    }

    private lateinit var web: WebView
    private lateinit var cursor: CursorView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var root: FrameLayout
    /**
     * Non-null while a page element is full-screen; arrows then go to the normal dispatch and Back
     * closes that view instead of navigating.
     */
    private var fullView: View? = null
    private var fullCallback: WebChromeClient.CustomViewCallback? = null

    private var cursorMode = false
    /**
     * Holds the first ACTION_DOWN (repeat 0) of an OK press; okLong turns true at the first
     * repeat, so the matching release does no click.
     */
    private var okDown: KeyEvent? = null
    private var okLong = false

    // JS-Datei, wird in jede Seite injiziert.
    private val tvnav: String by lazy {
        // Read on first use and kept for the activity's lifetime; its text is pasted into every
        // script that nav builds.
        assets.open("tvnav.js").bufferedReader().use { it.readText() }
    }

    /**
     * Screen density, used to turn dp sizes into pixels, e.g. at density 2.0 the progress bar is 4
     * * 2 = 8 pixels high.
     */
    private val d: Float by lazy { resources.displayMetrics.density }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val url = intent?.getStringExtra(EXTRA_URL)
            ?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        if (url == null) { finish(); return }
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        web = WebView(this)
        root.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        cursor = CursorView(this)
        root.addView(cursor, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        cursor.post { cursor.hideNow() }                   // start: Focus-Modus, Cursor verborgen

        progress = ProgressBar(
            this, null, android.R.attr.progressBarStyleHorizontal
        ).apply { max = 100 }
        root.addView(
            progress,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (4 * d).toInt(), Gravity.TOP),
        )

        status = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            setBackgroundColor(0xCC151B26.toInt())
            setPadding((14 * d).toInt(), (6 * d).toInt(), (14 * d).toInt(), (6 * d).toInt())
            // An empty title falls back to the URL's host, and a URL without a host shows itself.
            text = title.ifEmpty { Uri.parse(url).host ?: url }
        }
        root.addView(
            status,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START,
            ).apply { topMargin = (12 * d).toInt(); leftMargin = (12 * d).toInt() },
        )
        setContentView(root)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false     // Autoplay bevorzugen
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            setJavaScriptCanOpenWindowsAutomatically(false)
            offscreenPreRaster = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Renderer-Prioritaet hoch halten, auch wenn die WebView nicht sichtbar ist
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        // Desktop-UA
        web.settings.userAgentString = web.settings.userAgentString
            .replace(Regex("\\(Linux; Android[^)]*\\)"), "(X11; Linux x86_64)")
            .replace(" Mobile", "")
            .replace(Regex(" Version/[\\d.]+"), "")

        // Third-party cookies need the WebView passed in; onPause flushes the store so cookies
        // survive the process.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }

        web.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading other schemes such as mailto: or
            // intent:, and nothing else opens them; http and https stay in this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                !url.startsWith("http://") && !url.startsWith("https://")

            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                status.text = Uri.parse(url).host ?: url
                status.visibility = View.VISIBLE
                progress.visibility = View.VISIBLE
            }

            // Injecting on commit and on history updates also covers URL changes that load no new
            // document; nav only defines the script once per page.
            override fun onPageCommitVisible(view: WebView, url: String) = injectNav()
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) = injectNav()

            override fun onPageFinished(view: WebView, url: String) {
                injectNav()
                progress.visibility = View.GONE
                // Removing first means repeated page finishes restart the 1500 ms countdown
                // instead of stacking hides.
                status.removeCallbacks(hideStatus)
                status.postDelayed(hideStatus, 1500)
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Falls back to the numeric error code when the WebView gives no description.
                Toast.makeText(
                    this@BrowserActivity,
                    getString(R.string.web_error, description ?: errorCode.toString()),
                    Toast.LENGTH_LONG,
                ).show()
            }

            // Zertifikatsfehler nur bei lokalen Hosts uebergehen, sonst abbrechen.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                val host = Uri.parse(error.url).host
                if (isLocalHost(host)) handler.proceed() else handler.cancel()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView, newTitle: String?) {
                if (!newTitle.isNullOrBlank()) status.text = newTitle
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second full-screen request while one is active is refused at once through its
                // own callback.
                if (fullView != null) { callback.onCustomViewHidden(); return }
                fullView = view
                fullCallback = callback
                root.addView(view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // Keeps the cursor overlay drawn above the newly added full-screen view.
                cursor.bringToFront()
                web.visibility = View.INVISIBLE
            }

            override fun onHideCustomView() {
                // Nothing happens when no full-screen view is shown.
                val v = fullView ?: return
                root.removeView(v)
                fullView = null
                fullCallback = null
                web.visibility = View.VISIBLE
            }

            // Leeres 1x1-Poster statt des Standard-Platzhalters.
            override fun getDefaultVideoPoster(): android.graphics.Bitmap =
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
        }

        web.isFocusable = true
        web.isFocusableInTouchMode = true
        // Focus goes to the WebView so unhandled keys reach the page.
        web.loadUrl(url)
        web.requestFocus()
    }

    /**
     * A single Runnable instance, so removeCallbacks in onPageFinished can cancel a pending hide.
     */
    private val hideStatus = Runnable { status.visibility = View.GONE }

    // --- JS-Bridge --------------------------------------------------------

    private fun nav(action: String, cb: ((String?) -> Unit)? = null) {
        // Skript nur laden, wenn window.__tvnav noch fehlt, dann die Methode aufrufen.
        val js = "(function(){" +
            "if(!window.__tvnav){" + tvnav + "}\n" +
            "return window.__tvnav&&window.__tvnav.$action;})()"
        // For action "move('left')" the script ends in
        // window.__tvnav&&window.__tvnav.move('left'); the JSON-encoded result string goes to cb,
        // and with cb null it is dropped.
        web.evaluateJavascript(js) { r -> cb?.invoke(r) }
    }

    // OK im Fokus-Modus: relative Position des fokussierten Elements per JS
    // holen und dort auf der WebView tippen.
    private fun navOk() {
        // A result such as {"x":0.25,"y":0.5} yields 0.25 and 0.5; on a 1920x1080 WebView the tap
        // lands at (480, 540). Values are fractions of the WebView size.
        nav("ok()") { r ->
            val m = Regex("x\\W+([0-9.eE]+)\\W+y\\W+([0-9.eE]+)").find(r ?: "")
                ?: return@nav                            // kein Fokus: nichts tun
            val nx = m.groupValues[1].toFloatOrNull() ?: return@nav
            val ny = m.groupValues[2].toFloatOrNull() ?: return@nav
            tap(web.width * nx, web.height * ny)
        }
    }

    private fun injectNav() {
        if (cursorMode) return                           // neue Seite(n): Cursor-Modus beibehalten
        nav("refresh()")
    }

    // Nur private/Link-lokale Adressen (inkl. *.local, *.lan, *.home).
    private fun isLocalHost(host: String?): Boolean {
        if (host == null) return false
        if (host.contains(':'))                          // IPv6: Loopback, Link-lokal, ULA
            return Regex("^\\[?(::1]?$|fe[89ab][0-9a-f]:|f[cd][0-9a-f]{2}:)").containsMatchIn(host.lowercase())
        if (host == "localhost" || host.endsWith(".local") ||
            host.endsWith(".lan") || host.endsWith(".home") ||
            !host.contains('.')
        ) return true                                    // Hostnamen im LAN (ohne TLD)
        val parts = host.split('.')
        val p = parts.mapNotNull { it.toIntOrNull() }
        if (p.size != 4 || parts.size != 4) return false
        return p[0] == 10 || p[0] == 127 ||
            (p[0] == 192 && p[1] == 168) ||
            (p[0] == 172 && p[1] in 16..31) ||
            (p[0] == 169 && p[1] == 254)
    }

    // --- Key/Motion ---------------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Order matters: Back and Menu come first so they work in every mode and in full-screen,
        // then paging, then OK, and arrows only without a full-screen view; everything else goes
        // to the default dispatch.
        val code = event.keyCode
        val down = event.action == KeyEvent.ACTION_DOWN

        if (code == KeyEvent.KEYCODE_BACK) {
            // Only the first down acts, so holding Back never steps through history; both down and
            // up are consumed.
            if (down && event.repeatCount == 0) goBack()
            return true
        }
        if (code == KeyEvent.KEYCODE_MENU) {            // Menü-Taste: Modus umschalten
            if (down && event.repeatCount == 0) toggleMode()
            return true
        }
        when (code) {                                    // grobes Seitenscrollen in beiden Modi
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> {
                // Both actions are consumed but only the down scrolls, so one press moves one
                // page.
                if (down) web.pageUp(false); return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> {
                if (down) web.pageDown(false); return true
            }
        }

        val isOk = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
        if (isOk) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // A short press is a down with repeat 0, then an up, which acts below. Holding
                    // OK produces a repeat down, which toggles the mode once and makes the later
                    // up do nothing.
                    if (event.repeatCount == 0) { okDown = event; okLong = false }
                    else if (!okLong && okDown != null) { okLong = true; toggleMode() }
                }
                KeyEvent.ACTION_UP -> {
                    val d0 = okDown
                    if (d0 != null && !okLong) {
                        // In full-screen, the stored down and this up are replayed to the default
                        // dispatch, so the full-screen view sees a whole key press.
                        if (cursorMode) click()
                        else if (fullView != null) { super.dispatchKeyEvent(d0); super.dispatchKeyEvent(event) }
                        else navOk()      // Fokus-Modus: fokussiertes Element antippen
                    }
                    // Cleared after every release, so an up with no recorded down does nothing.
                    okDown = null
                    okLong = false
                }
            }
            return true
        }

        // With a full-screen view, arrows fall through to the default dispatch so that view gets
        // them.
        if (fullView == null) {
            val dx = when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT -> -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                else -> 0
            }
            val dy = when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> -1
                KeyEvent.KEYCODE_DPAD_DOWN -> 1
                else -> 0
            }
            if (dx != 0 || dy != 0) {
                if (down) {
                    // repeatCount feeds the cursor speed-up, so holding an arrow moves faster.
                    if (cursorMode) move(dx, dy, event.repeatCount)
                    else nav("move('" + when {
                        dx < 0 -> "left"; dx > 0 -> "right"; dy < 0 -> "up"; else -> "down"
                    } + "')")
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun goBack() {
        // In full-screen, Back only closes that view; otherwise it steps back in history and
        // finishes the activity when there is none.
        if (fullView != null) { fullCallback?.onCustomViewHidden(); return }
        if (web.canGoBack()) web.goBack() else finish()
    }

    // --- Modus ---------------------------------------------------------------

    private fun toggleMode() {
        // Exactly one highlight is visible: entering cursor mode hides the script's focus, and
        // leaving it refreshes that focus.
        cursorMode = !cursorMode
        if (cursorMode) { cursor.show(); nav("hide()") }
        else { cursor.hideNow(); nav("refresh()") }
        web.requestFocus()                                // Pfeiltasten wieder an die Seite
        Toast.makeText(
            this,
            if (cursorMode) R.string.web_mode_cursor else R.string.web_mode_focus,
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun move(dx: Int, dy: Int, repeat: Int) {
        // At density 2, repeat 0 moves 24 px, repeat 5 gives factor 3.0 and 72 px, and from repeat
        // 18 the factor stays at 8, so 192 px.
        val accel = minOf(1f + repeat * 0.4f, 8f)        // langsam starten, dann deutlich zulegen
        val step = 12 * d * accel
        val nx = cursor.x0 + dx * step
        val ny = cursor.y0 + dy * step
        // The test uses the current position, so once the cursor sits on an edge, further presses
        // in that direction scroll the page instead.
        val atEdge = (dx < 0 && cursor.x0 <= 0f) || (dx > 0 && cursor.x0 >= cursor.width - 1f) ||
            (dy < 0 && cursor.y0 <= 0f) || (dy > 0 && cursor.y0 >= cursor.height - 1f)
        if (atEdge) {                                    // am Rand: als Scrollen weiterreichen
            scroll(dx, dy, repeat)
            cursor.show()
            return
        }
        cursor.moveTo(nx, ny)
        // The zero scroll values make this a plain hover at the cursor's position.
        pointer(MotionEvent.ACTION_HOVER_MOVE, 0f, 0f)   // :hover / Mouseover-Menues folgen
    }

    private fun scroll(dx: Int, dy: Int, repeat: Int) {
        // The axes are negated, so pressing down (dy = 1) sends VSCROLL -1.5 and the page moves
        // down; after four repeats each event sends 3.
        val ticks = if (repeat > 4) 3f else 1.5f         // Taste halten -> schneller scrollen
        pointer(MotionEvent.ACTION_SCROLL, -dx * ticks, -dy * ticks)
    }

    private fun pointer(action: Int, hscroll: Float, vscroll: Float) {
        val props = MotionEvent.PointerProperties().apply {
            id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE
        }
        val coord = MotionEvent.PointerCoords().apply {
            x = cursor.x0; y = cursor.y0
            setAxisValue(MotionEvent.AXIS_HSCROLL, hscroll)
            setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll)
        }
        val t = SystemClock.uptimeMillis()
        // A single mouse pointer at the cursor position, with the scroll values on the HSCROLL and
        // VSCROLL axes; the event is recycled after the synchronous dispatch.
        val ev = MotionEvent.obtain(
            t, t, action, 1, arrayOf(props), arrayOf(coord),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0,
        )
        web.dispatchGenericMotionEvent(ev)
        ev.recycle()
    }

    private fun click() {
        cursor.show()
        // The tap uses the cursor's coordinates directly, so they are taken as WebView-local.
        tap(cursor.x0, cursor.y0)
    }

    // Tippen an WebView-Koordinaten: DOWN sofort, UP 50 ms spaeter.
    private fun tap(sx: Float, sy: Float) {
        // Both events share downTime t, so they form one gesture; the up is posted so the page
        // sees a short press instead of an instant one.
        web.requestFocus()
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0).apply {
            setSource(InputDevice.SOURCE_TOUCHSCREEN)
        }
        web.dispatchTouchEvent(down)
        down.recycle()
        web.postDelayed({
            val up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, sx, sy, 0)
            up.setSource(InputDevice.SOURCE_TOUCHSCREEN)
            web.dispatchTouchEvent(up)
            up.recycle()
        }, 50)
    }

    // --- Lifecycle -----------------------------------------------------------

    override fun onPause() {
        super.onPause()
        // web is unset when onCreate finished early on a missing or non-http URL.
        if (::web.isInitialized) web.onPause()
        // Writes cookies to storage each time the activity leaves the foreground.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        if (::web.isInitialized) web.onResume()
    }

    override fun onDestroy() {
        if (::web.isInitialized) {
            // The WebView is detached before it stops loading and is destroyed.
            root.removeView(web)
            web.stopLoading()
            web.destroy()
        }
        super.onDestroy()
    }
}
