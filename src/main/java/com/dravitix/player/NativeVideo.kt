/*
 * Wraps one ExoPlayer, built on first use, that is shown in a PlayerView and reports playback to a
 * host callback as event names with JSON text. load applies the per-request User-Agent and Referer
 * to the shared HTTP factory, prepares the item and starts a half-second ticker on the main looper
 * that sends position and duration. The listener turns player callbacks into state, ended, error
 * and tracks events. It also caches the audio groups so audio(index) can use the same index the
 * tracks event listed. stop and release both cancel the ticker, and release also drops the player.
 */
package com.dravitix.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject

/**
 * One ExoPlayer instance (Media3) rendered into a PlayerView. Playback events are
 * reported through [send] as (event, payloadJson) pairs.
 */
class NativeVideo(
    private val ctx: Context,
    private val view: PlayerView,
    private val send: (String, String) -> Unit, // (event, payloadJson)
) {
    private var player: ExoPlayer? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 500 ms until it is removed or the player is null, so exactly one chain
     * should be pending at a time.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            // dur -1 = unknown or live
            val live = p.isCurrentMediaItemLive
            // Live streams and unset durations both report dur as -1; otherwise milliseconds
            // become seconds, e.g. 90500 gives 90.5.
            val dur = if (p.duration == C.TIME_UNSET || live) -1.0 else p.duration / 1000.0
            send("time", """{"pos":${p.currentPosition / 1000.0},"dur":$dur}""")
            // schedule the next tick
            main.postDelayed(this, 500)
        }
    }

    /**
     * Audio groups from the latest onTracksChanged, in the order they were sent in the tracks
     * event; audio() indexes into this list.
     */
    private var audioGroups: List<Tracks.Group> = emptyList()
    private val defaultUa = WebSettings.getDefaultUserAgent(ctx)

    // redirects may cross http<->https
    private val http = DefaultHttpDataSource.Factory()
        .setUserAgent(defaultUa)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15000)
        .setReadTimeoutMs(20000)

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            sendState()
        }

        override fun onPlaybackStateChanged(state: Int) {
            // The ended event replaces a state event, so no state message is sent for STATE_ENDED.
            if (state == Player.STATE_ENDED) send("ended", "{}") else sendState()
        }

        override fun onPlayerError(error: PlaybackException) {
            // The error code name, followed by ": " and the cause's message when a cause with a
            // message exists.
            val msg = "${error.errorCodeName}${error.cause?.message?.let { ": $it" } ?: ""}"
            send("error", """{"msg":${JSONObject.quote(msg)}}""")
        }

        override fun onTracksChanged(tracks: Tracks) {
            val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            audioGroups = groups
            val arr = JSONArray()
            for (g in groups) {
                // Each group is described by its first format only; isSelected marks the group
                // currently in use.
                val f = g.getTrackFormat(0)
                arr.put(JSONObject().put("label", f.label ?: "").put("lang", f.language ?: "").put("active", g.isSelected))
            }
            send("tracks", JSONObject().put("audio", arr).toString())
        }
    }

    private fun sendState() {
        val p = player ?: return
        send("state", """{"playing":${p.isPlaying},"buffering":${p.playbackState == Player.STATE_BUFFERING}}""")
    }

    /**
     * Builds the player once and reuses it until release clears the field; the data source wraps
     * the shared http factory that load reconfigures.
     */
    private fun ensure(): ExoPlayer = player ?: run {
        val p = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(ctx, http),
                    // accept TS keyframes that are not IDR frames
                    DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES),
                ),
            )
            .build()
        p.addListener(listener)
        view.player = p
        player = p
        p
    }

    fun load(url: String, hls: Boolean, referer: String, ua: String) {
        val p = ensure()
        // Empty values fall back to the default agent and to no Referer, so headers from a
        // previous load do not carry over.
        http.setUserAgent(if (ua.isEmpty()) defaultUa else ua)
        http.setDefaultRequestProperties(if (referer.isEmpty()) emptyMap() else mapOf("Referer" to referer))
        val item = MediaItem.Builder().setUri(url).apply {
            // Forcing the HLS type avoids relying on the URI to reveal it.
            if (hls) setMimeType(MimeTypes.APPLICATION_M3U8)
        }.build()
        p.setMediaItem(item)
        p.prepare()
        p.playWhenReady = true
        // Removing first prevents a second ticker chain when load is called again while one is
        // running.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    fun play() { player?.play() }

    fun pause() { player?.pause() }

    fun seek(ms: Long) { player?.seekTo(ms) }

    // Stops playback and hides the surface.
    fun stop() {
        main.removeCallbacks(ticker)
        player?.stop()
        player?.clearMediaItems()
        view.visibility = View.GONE
    }

    // Positions the surface; onTop moves it to the front of its parent, otherwise to the back.
    fun rect(x: Int, y: Int, w: Int, h: Int, onTop: Boolean) {
        if (w > 0 && h > 0) {
            val lp = FrameLayout.LayoutParams(w, h, Gravity.TOP or Gravity.START)
            lp.leftMargin = x
            lp.topMargin = y
            val parent = view.parent as ViewGroup
            // The last index puts the view in front of its siblings, and index 0 puts it behind
            // them.
            val want = if (onTop) parent.childCount - 1 else 0
            // The view is re-added only to change its z-order; otherwise only its layout params
            // are replaced.
            if (parent.indexOfChild(view) != want) {
                parent.removeView(view)
                parent.addView(view, want, lp)
            } else {
                view.layoutParams = lp
            }
            view.visibility = View.VISIBLE
            return
        }
        // A zero or negative width or height hides the surface instead of sizing it.
        view.visibility = View.GONE
    }

    /**
     * Overrides audio selection with track 0 of the chosen cached group; an out-of-range index or
     * a missing player does nothing.
     */
    fun audio(index: Int) {
        val p = player ?: return
        val g = audioGroups.getOrNull(index) ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, 0))
            .build()
    }

    fun hostPaused() {
        player?.pause()
    }

    fun release() {
        main.removeCallbacks(ticker)
        player?.release()
        // With the field null, play, pause and seek do nothing until load builds a new player.
        player = null
    }
}
