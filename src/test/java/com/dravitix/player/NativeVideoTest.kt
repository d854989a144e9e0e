/*
 * Tests for native video playback driven from the page through the bridge. They use a real local
 * HttpServer and a MainActivity built fresh for each test instance. The server logs the User-Agent
 * and Referer of every request and serves a generated one-second WAV at `/tone.wav`; every other
 * path gets 404. The player reports back by evaluating `__nativeVideo('type',json)` scripts.
 * `events` parses those from the recorded scripts, and `runUntil` alternates looper time with real
 * sleeps until a wanted event type shows up.
 */
package com.dravitix.player

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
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
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NativeVideoTest {
    private val requests = mutableListOf<Map<String, String?>>()
    /**
     * Port 0 lets the system pick a free port. `base` reads it back after `start`.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests += mapOf("ua" to ex.requestHeaders.getFirst("User-Agent"), "referer" to ex.requestHeaders.getFirst("Referer"))
            val body = if (ex.requestURI.path == "/tone.wav") wav() else null
            // A length of -1 sends the 404 with no body. The 200 declares the exact WAV size.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Built as a field, so JUnit's new instance per test gives each test its own activity and
     * server.
     */
    private val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val a = c.get()
    private val bridge = shadowOf(a.web).getJavascriptInterface("AndroidBridge") as Bridge
    private val view = (a.web.parent as FrameLayout).getChildAt(0) as PlayerView

    @After fun stop() = server.stop(0)

    /** One second of 8 kHz 16-bit mono PCM in a WAV file. */
    private fun wav(): ByteArray {
        // 8000 samples × 2 bytes = 16000 data bytes, which is one second at 8 kHz.
        val data = 16000
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is 36 + data because it counts everything after its own 8-byte header.
            // That is the 44-byte header minus 8.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16)
            // PCM format 1, 1 channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2, 16
            // bits.
            putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
            repeat(data / 2) { putShort((Math.sin(it / 4.0) * 8000).toInt().toShort()) }
        }.array()
    }

    /** The page's __nativeVideo events, as (type, json). */
    private fun events() = Shadow.extract<RecordingWebView>(a.web).scripts.mapNotNull { (s, _) ->
        Regex("^window.__nativeVideo&&__nativeVideo\\('(\\w+)',(.*)\\)$").find(s)?.destructured?.let { (t, j) -> t to j }
    }

    /**
     * Polls for at most 15 s of wall time. The real sleep lets the server thread and other threads
     * progress between looper steps. The final assertion lists every event seen so far.
     */
    private fun runUntil(type: String) {
        val end = System.currentTimeMillis() + 15000
        while (events().none { it.first == type } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        assertTrue("no $type event in ${events()}", events().any { it.first == type })
    }

    @Test
    fun pagePlaysAStreamAndHearsItsEvents() {
        // The arguments are the URL, a flag, then the Referer and User-Agent to send with the
        // request.
        bridge.videoLoad("$base/tone.wav", false, "http://portal.example/", "DraviTest/1")
        runUntil("ended")
        // `distinct` keeps the order of first appearance, so state, time and tracks must all
        // arrive before ended.
        assertEquals(listOf("state", "time", "tracks", "ended"), events().map { it.first }.distinct())
        assertTrue("""{"playing":true,"buffering":false}""" in events().map { it.second })
        // The duration may be -1.0 before it is known, or 1.0 for the one-second WAV.
        assertTrue(events().first { it.first == "time" }.second.matches(Regex("""\{"pos":[0-9.]+,"dur":(-1.0|1.0)}""")))
        assertEquals("""{"audio":[{"label":"","lang":"","active":true}]}""", events().first { it.first == "tracks" }.second)
        assertEquals(mapOf("ua" to "DraviTest/1", "referer" to "http://portal.example/"), requests.first())

        val player = view.player as ExoPlayer
        // Index 3 is out of range for the single audio track, so no override is added. Index 0
        // adds exactly one.
        bridge.videoAudio(3)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.trackSelectionParameters.overrides.isEmpty())
        bridge.videoAudio(0)
        // The expected position is 250, so the fractional part of the argument is dropped.
        bridge.videoSeek(250.9)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, player.trackSelectionParameters.overrides.size)
        assertEquals(250L, player.currentPosition)
        // Pausing the activity stops playback, and destroying it releases the player.
        c.pause()
        assertFalse(player.playWhenReady)
        c.destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun pagePlacesShowsAndHidesTheVideo() {
        // The arguments are left, top, width, height and a flag. true puts the player above the
        // web view at index 1. false puts it beneath at index 0.
        bridge.videoRect(10, 20, 300, 200, true)
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.web.parent as FrameLayout
        val lp = view.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 300, 200), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1, root.indexOfChild(view))
        bridge.videoRect(0, 0, 1920, 1080, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, root.indexOfChild(view))
        assertEquals(1920, view.layoutParams.width)
        // A zero width hides the player.
        bridge.videoRect(0, 0, 0, 1080, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, view.visibility)

        bridge.videoRect(0, 0, 640, 360, true)
        bridge.videoLoad("$base/tone.wav", false, "", "")
        bridge.videoPause()
        shadowOf(Looper.getMainLooper()).idle()
        val player = view.player!!
        assertFalse(player.playWhenReady)
        bridge.videoPlay()
        // Stop clears the playlist and hides the view, even right after play.
        bridge.videoStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, player.mediaItemCount)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun aStreamThatFailsGivesThePageAnError() {
        // The 404 from the server must reach the page as an error event whose msg starts with the
        // media3 error code name.
        bridge.videoLoad("$base/missing.m3u8", true, "", "")
        runUntil("error")
        assertTrue(events().first { it.first == "error" }.second.startsWith("{\"msg\":\"ERROR_CODE_IO_BAD_HTTP_STATUS: "))
        // An empty Referer is not sent at all. An empty User-Agent falls back to the WebView
        // default.
        assertEquals(null, requests.first()["referer"])
        assertEquals(android.webkit.WebSettings.getDefaultUserAgent(a), requests.first()["ua"])
    }
}
