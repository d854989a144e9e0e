/*
 * Robolectric tests for MainActivity, which hosts the bundled web UI in a WebView on top of a
 * media3 PlayerView. The page talks to the app through the JavaScript interface registered as
 * "AndroidBridge". The app talks back by evaluating scripts, which RecordingWebView records along
 * with their callbacks. The tests cover the launch layout, section shortcuts on cold and warm
 * starts, how remote keys are routed, and the bridge's browser and exit calls.
 */
package com.dravitix.player

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {

    /**
     * Returns the controller rather than the activity, so a test can deliver `newIntent` to the
     * running instance.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun scripts(a: MainActivity) = Shadow.extract<RecordingWebView>(a.web).scripts
    private fun bridge(a: MainActivity) = shadowOf(a.web).getJavascriptInterface("AndroidBridge") as Bridge
    private fun key(a: MainActivity, code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) =
        a.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat))

    @Test
    fun startShowsThePageOverAHiddenPlayer() {
        // The page must be the bundled `index.html`. The player starts hidden with zero width. The
        // web view is child 1, drawn above the player, and the screen is kept on.
        val a = start().get()
        assertEquals("file:///android_asset/www/index.html", shadowOf(a.web).lastLoadedUrl)
        assertTrue(shadowOf(a.web).getJavascriptInterface("AndroidBridge") is Bridge)
        val root = a.web.parent as FrameLayout
        val player = root.getChildAt(0) as PlayerView
        assertEquals(View.GONE, player.visibility)
        assertEquals(0, player.layoutParams.width)
        assertEquals(1, root.indexOfChild(a.web))
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun sectionShortcutsReachThePageColdAndWarm() {
        // Read from the merged manifest: MainActivity is singleTask, so a second launch reuses it.
        // The `RadioEntry` alias points at ShortcutActivity.
        val pm = RuntimeEnvironment.getApplication().packageManager
        val main = ComponentName("com.dravitix.player", MainActivity::class.java.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, pm.getActivityInfo(main, 0).launchMode)
        val alias = ComponentName("com.dravitix.player", "com.dravitix.player.RadioEntry")
        assertEquals(ShortcutActivity::class.java.name, pm.getActivityInfo(alias, 0).targetActivity)

        // The trampoline finishes right away and starts MainActivity. The test then launches that
        // same intent itself.
        val trampoline = Robolectric.buildActivity(ShortcutActivity::class.java, Intent().setComponent(alias)).setup().get()
        assertTrue(trampoline.isFinishing)
        val started = shadowOf(trampoline).nextStartedActivity
        assertEquals(main, started.component)
        val c = start(started)
        // `launchTarget` yields "radio" once and then "", so the page acts on a cold-start
        // shortcut only one time.
        assertEquals("radio", bridge(c.get()).launchTarget())
        assertEquals("", bridge(c.get()).launchTarget())

        // On a warm start the section arrives through `newIntent` and is pushed to the page as an
        // `openShortcut` call.
        c.newIntent(Intent(started).putExtra(MainActivity.EXTRA_OPEN, "web"))
        assertEquals("window.App&&App.openShortcut&&App.openShortcut('web')", scripts(c.get()).last().first)
        // A value containing a quote and a parenthesis must produce no script, so the count of
        // `openShortcut` calls stays at one.
        c.newIntent(Intent(started).putExtra(MainActivity.EXTRA_OPEN, "evil')"))
        assertEquals(1, scripts(c.get()).count { it.first.contains("openShortcut(") })
    }

    @Test
    fun remoteKeysGoToThePage() {
        val a = start().get()
        val replayed = mutableListOf<KeyEvent>()
        // Robolectric's WebView takes no focus: its parent stands in as the view that gets the replayed OK.
        val page = (a.web.parent as View).apply { isFocusable = true; isFocusableInTouchMode = true; requestFocus() }
        page.setOnKeyListener { _, _, e -> replayed += e; false }
        // The channel key's DOWN reaches the page as 'chup'. Its UP must not send a second
        // dispatch.
        key(a, KeyEvent.KEYCODE_CHANNEL_UP)
        key(a, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.ACTION_UP)
        assertEquals(1, scripts(a).count { it.first.contains("App.dispatchKey({name:'chup'}") })

        // OK tap: down and up replayed to the page's view.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        key(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        assertEquals(2, replayed.size)
        // OK held: 'menu' once, and no click on release.
        for (r in 0..3) key(a, KeyEvent.KEYCODE_ENTER, repeat = r)
        key(a, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP)
        assertEquals(2, replayed.size)
        assertEquals(1, scripts(a).count { it.first.contains("{name:'menu'}") })

        // BACK: the page's answer decides.
        key(a, KeyEvent.KEYCODE_BACK)
        // The BACK script's callback decides: "1" means the page handled it and the activity
        // stays, while "0" finishes it.
        scripts(a).last().second!!.onReceiveValue("1")
        assertFalse(a.isFinishing)
        key(a, KeyEvent.KEYCODE_BACK)
        scripts(a).last().second!!.onReceiveValue("0")
        assertTrue(a.isFinishing)
    }

    @Test
    fun bridgeOpensOnlyWebPagesAndExits() {
        val a = start().get()
        // A `file:` URL must start nothing. The looper is drained before each check so any work
        // the bridge queued there has run.
        bridge(a).openBrowser("file:///sdcard/x.html", "x")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(a).nextStartedActivity)
        // An https URL starts BrowserActivity, passing the URL and title on as its extras.
        bridge(a).openBrowser("https://example.org/", "Example")
        shadowOf(Looper.getMainLooper()).idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, i.component!!.className)
        assertEquals("https://example.org/", i.getStringExtra(BrowserActivity.EXTRA_URL))
        assertEquals("Example", i.getStringExtra(BrowserActivity.EXTRA_TITLE))
        bridge(a).exit()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }
}
