package com.dravitix.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView

/**
 * Native launcher shell:
 * a fullscreen WebView showing the frontend from the app assets above a native
 * Media3 player view that JS drives through the bridge.
 */
class MainActivity : Activity() {

    lateinit var web: WebView
    lateinit var video: NativeVideo

    /** Cold-start shortcut target, pulled by the page via AndroidBridge.launchTarget(). */
    @Volatile var pendingOpen: String = ""

    /* Long-press routing for OK:
     * - OK tap: the held down event and the up event are replayed to super.
     * - OK held (key repeat): 'menu' is sent to the page once, and the tap
     *   is not replayed on release. */
    private var okHeld: KeyEvent? = null
    private var okLong = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored before the page exists; the page pulls it once through Bridge.launchTarget().
        pendingOpen = shortcut(intent)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        val playerView = LayoutInflater.from(this)
            .inflate(R.layout.player_view, root, false) as PlayerView
        // Starts hidden and with zero size.
        playerView.visibility = View.GONE
        // The player starts at 0x0 and GONE. Bridge.videoRect later gives it a position and size.
        root.addView(playerView, FrameLayout.LayoutParams(0, 0))

        web = WebView(this).apply { setBackgroundColor(Color.TRANSPARENT) }
        // Added after the player, so the WebView draws on top. Its transparent background lets the
        // video show through wherever the page paints nothing.
        root.addView(web, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        setContentView(root)

        // Assigned before setupWeb loads the page, so bridge commands find video initialised.
        video = NativeVideo(this, playerView) { event, json -> toPage(event, json) }
        setupWeb()
    }

    // warm start via shortcut: the page is live, hand the target over right away
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val target = shortcut(intent)
        if (target.isNotEmpty()) {
            // shortcut() only returns tv, radio, web or "", so target can be put inside the quoted
            // JS string as is.
            web.evaluateJavascript(
                "window.App&&App.openShortcut&&App.openShortcut('$target')", null)
        }
    }

    private fun shortcut(i: Intent?): String =
        i?.getStringExtra(EXTRA_OPEN)?.takeIf { it == "tv" || it == "radio" || it == "web" } ?: ""

    private fun setupWeb() {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.allowFileAccess = true            // page loaded from file:///android_asset
        s.allowFileAccessFromFileURLs = true
        s.allowUniversalAccessFromFileURLs = true
        s.mediaPlaybackRequiresUserGesture = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Keeps the system font scale from changing the fixed 1920-wide layout.
        s.textZoom = 100
        s.useWideViewPort = true
        s.loadWithOverviewMode = true

        // Lay out at 1920 regardless of panel resolution, fit to the actual width.
        web.setInitialScale(resources.displayMetrics.widthPixels * 100 / 1920)

        web.webViewClient = WebViewClient()
        // A blank 1x1 bitmap replaces the default <video> poster.
        web.webChromeClient = object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? =
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        web.isFocusable = true
        web.isFocusableInTouchMode = true

        // The name must match what the page calls. It is registered before loadUrl so the first
        // page load sees it.
        web.addJavascriptInterface(Bridge(this), "AndroidBridge")
        web.loadUrl("file:///android_asset/www/index.html")
        web.requestFocus()
    }

    // ---------- native -> page custom events ----------

    /** Hand a native video event to the page as __nativeVideo(type, detail). */
    private fun toPage(type: String, json: String) {
        // json is inserted unquoted as a JS expression, so it must be a valid literal. type sits
        // inside single quotes.
        web.evaluateJavascript("window.__nativeVideo&&__nativeVideo('$type',$json)", null)
    }

    // ---------- key input ----------

    /** Remote key code -> name the JS frontend understands; null for keys left to
     *  the system. OK / Enter are handled separately in dispatchKeyEvent. */
    private fun keyName(code: Int): String? = when (code) {
        KeyEvent.KEYCODE_BACK -> "back"
        KeyEvent.KEYCODE_MEDIA_REWIND -> "rewind"
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "forward"
        KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> "chup"
        KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> "chdown"
        KeyEvent.KEYCODE_PROG_RED -> "red"
        KeyEvent.KEYCODE_PROG_GREEN -> "green"
        KeyEvent.KEYCODE_PROG_YELLOW -> "yellow"
        KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_GUIDE -> "blue"
        KeyEvent.KEYCODE_INFO -> "info"
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "playpause"
        KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
        KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
        KeyEvent.KEYCODE_MEDIA_STOP -> "stop"
        KeyEvent.KEYCODE_MENU -> "menu"
        else -> null
    }

    /** OK / Enter use the long-press routing above; named remote keys go to the
     *  page on key down; every other key goes to super. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode

        // OK / Enter: a tap is replayed to super on release, a hold sends 'menu'.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            when (event.action) {
                // The first down is kept for replay. The first repeat sends 'menu' once, and
                // okLong blocks any further repeats from sending it again.
                KeyEvent.ACTION_DOWN -> { if (event.repeatCount == 0) { okHeld = event; okLong = false } else if (!okLong && okHeld != null) { okLong = true; toPageKey("menu", false) } }
                // A short press replays the saved down and then this up to super, so the WebView
                // sees a normal click. After a hold nothing is replayed. Both paths reset the
                // state.
                KeyEvent.ACTION_UP -> { val d = okHeld; if (d != null && !okLong) { super.dispatchKeyEvent(d); super.dispatchKeyEvent(event) }; okHeld = null; okLong = false }
            }
            // Every OK/Enter event is consumed here, including the held-key repeats.
            return true
        }

        // Named keys are consumed here and sent to the page; if the page has no
        // key handler, BACK closes the activity (see toPageKey).
        val name = keyName(code) ?: return super.dispatchKeyEvent(event)
        val down = event.action == KeyEvent.ACTION_DOWN
        // Only key downs reach the page, with repeat set for auto-repeat. Key ups are consumed and
        // dropped.
        if (down) toPageKey(name, event.repeatCount > 0)
        return true
    }

    /** Remote key -> page (window.App.dispatchKey). A result of "0" means the page
     *  has no App.dispatchKey; for 'back' the activity then finishes. */
    private fun toPageKey(name: String, repeat: Boolean) {
        // Evaluates to 1 when dispatched and 0 when App.dispatchKey is absent. The stub
        // preventDefault lets handlers written for DOM events call it.
        val js = "(window.App&&App.dispatchKey)?(App.dispatchKey({name:'${name}'},{preventDefault:function(){},repeat:${repeat}}),1):0"
        web.evaluateJavascript(js) { r ->
            if (name == "back" && r == "0") finish()
        }
    }

    // ---------- lifecycle ----------

    override fun onPause() {
        super.onPause()
        // onResume does not restart the player; playback waits for the page to issue a command.
        video.hostPaused()
        web.onPause()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
    }

    override fun onDestroy() {
        // The player is released first, while web, which its event callback writes to, still
        // exists.
        video.release()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_OPEN = "com.dravitix.player.OPEN"
    }
}
