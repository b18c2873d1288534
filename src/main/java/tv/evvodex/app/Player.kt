/*
 * Runs a single process-wide ExoPlayer for one stream at a time, recovers it when it fails, and
 * draws the full-screen player around it. The Player object stores its status in Compose
 * MutableState fields, so the composables here recompose whenever the player's listener or
 * recovery code writes them. PlayerScreen's request effect calls Player.start(). start() applies
 * track preferences, attaches the listeners once per ExoPlayer and calls load(). From then on,
 * player errors and ended live streams go through next(), which tries further urls, then delayed
 * reconnects, then sets error. The screen shows that error with a Retry button that calls start()
 * again with the round count kept. Delayed work is posted on the main looper and checks `current
 * === req`, so anything queued for an earlier request does nothing once another request has
 * started.
 */
package tv.evvodex.app

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C as Media3C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player as Media3Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TeeDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

object Player {
    const val REPORT_AFTER = 4

    /**
     * Created lazily by get() and set back to null by release(); the methods that use `exo?.` do
     * nothing while it is null.
     */
    private var exo: ExoPlayer? = null
    /**
     * Each public var below is a getter/setter pair over a Compose MutableState. A composable that
     * reads one of them recomposes when Player writes it.
     */
    private val currentState = mutableStateOf<PlayReq?>(null)
    /**
     * Delayed runnables compare this by identity (===) with the request they captured, so a retry
     * or reopen queued for an older request is dropped after a switch.
     */
    var current: PlayReq?
        get() = currentState.value
        set(value) { currentState.value = value }
    /**
     * The label built by describe(); PlayerScreen splits it on " · " and shows one tag per part.
     */
    private val infoState = mutableStateOf("")
    var info: String
        get() = infoState.value
        set(value) { infoState.value = value }
    /**
     * Non-empty means recovery gave up and the screen shows the error panel. It is cleared by
     * start(), stop(), restartRound() and by the listener when playback reaches STATE_READY.
     */
    private val errorState = mutableStateOf("")
    var error: String
        get() = errorState.value
        set(value) { errorState.value = value }
    /**
     * Also held true while retryMsg is non-empty, so the spinner stays up during a scheduled
     * reconnect even though the player has been stopped.
     */
    private val bufferingState = mutableStateOf(false)
    var buffering: Boolean
        get() = bufferingState.value
        set(value) { bufferingState.value = value }
    private val playingState = mutableStateOf(false)
    var playing: Boolean
        get() = playingState.value
        set(value) { playingState.value = value }
    /**
     * Zeroed by stop(), by starts with a shift of 0, and whenever a live-edge stream reconnects. A
     * non-zero value keeps the screen's ticker running.
     */
    private val behindState = mutableStateOf(0L)
    var behind: Long
        get() = behindState.value
        set(value) { behindState.value = value }
    /**
     * The last Tracks delivered by onTracksChanged. The settings row remembers its audio summary
     * keyed on this value.
     */
    private val tracksState = mutableStateOf<Tracks?>(null)
    var tracks: Tracks?
        get() = tracksState.value
        set(value) { tracksState.value = value }
    /**
     * Index into Fit/Zoom/Stretch. The screen clamps it to 0..2 when reading and cycles it modulo
     * 3 when writing.
     */
    private val pictureState = mutableStateOf(0)
    var picture: Int
        get() = pictureState.value
        set(value) { pictureState.value = value }
    /**
     * Non-zero while a live stream is paused. handleKey reads it so that Play only resumes a
     * paused stream and Pause only pauses a running one. start(), stop() and load() zero it.
     */
    private val pausedAtState = mutableStateOf(0L)
    var pausedAt: Long
        get() = pausedAtState.value
        set(value) { pausedAtState.value = value }
    // Visible "reconnecting" message. Empty means there is no recovery in progress.
    private val retryMsgState = mutableStateOf("")
    var retryMsg: String
        get() = retryMsgState.value
        set(value) { retryMsgState.value = value }

    // Outer escalation rounds for the current stream. Reset on a fresh start(); bumped when the
    // retries for a stream are used up.
    private val roundsState = mutableStateOf(0)
    /**
     * Each time next() runs out of retries and sets error, this count goes up by one. retry()
     * keeps it, so after four failed Retry rounds in a row (0→4) the error panel adds a Report
     * button. resetTries zeroes it after 15 s of steady playback.
     */
    var rounds: Int
        get() = roundsState.value
        set(value) { roundsState.value = value }

    /**
     * Non-null once the listeners are attached to the current ExoPlayer. stop() keeps it because
     * the player is reused; release() clears it so the next player built by get() gets its own
     * listeners.
     */
    private var listener: Media3Player.Listener? = null
    /**
     * Reconnect attempts used in the current recovery, from 0 to MAX_TRIES. start(),
     * restartRound() and the 15 s steady-play reset all set it back to 0.
     */
    private var tries = 0
    private const val MAX_TRIES = 5
    /**
     * The single queued reload, if any. cancelPending() removes it, which keeps a newer reload
     * from running alongside an older one.
     */
    private var pending: Runnable? = null
    /**
     * Handler on the main looper that runs every delayed check and reload in this object.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // After a stream has been steady for a while, treat recent trouble as over and reset the
    // retry budget.
    private val resetTries = Runnable { tries = 0; rounds = 0 }

    /**
     * Sets a maximum video size in the track selection parameters. Passing Int.MAX_VALUE for both
     * sides lifts the cap. Any exception is swallowed by runCatching.
     */
    fun capVideo(player: ExoPlayer, w: Int, h: Int) {
        runCatching {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setMaxVideoSize(w, h).build()
        }
    }

    // Build a label like "1080p · HEVC · AAC 5.1" from the selected video and audio tracks.
    internal fun describe(tracks: Tracks): String {
        // Uses the first format of the first selected video group and of the first selected audio
        // group. If no group of a type is selected, that half of the label is left out.
        val video = tracks.groups.firstOrNull { it.type == Media3C.TRACK_TYPE_VIDEO && it.isSelected }?.getTrackFormat(0)
        val audio = tracks.groups.firstOrNull { it.type == Media3C.TRACK_TYPE_AUDIO && it.isSelected }?.getTrackFormat(0)
        val parts = mutableListOf<String>()
        video?.let { f ->
            parts += when {
                f.height >= 2000 -> "4K"
                f.height >= 1000 -> "1080p"
                f.height >= 700 -> "720p"
                f.height > 0 -> f.height.toString() + "p"
                else -> ""
            }
            // Any codec outside these four gives "", so the label shows only the resolution.
            parts += when (f.sampleMimeType) {
                MimeTypes.VIDEO_AV1 -> "AV1"
                MimeTypes.VIDEO_H265 -> "HEVC"
                MimeTypes.VIDEO_H264 -> "H.264"
                MimeTypes.VIDEO_VP9 -> "VP9"
                else -> ""
            }
        }
        audio?.let { f ->
            val codec = when (f.sampleMimeType) {
                MimeTypes.AUDIO_DTS -> "DTS"
                MimeTypes.AUDIO_AAC -> "AAC"
                MimeTypes.AUDIO_AC3 -> "AC3"
                MimeTypes.AUDIO_E_AC3 -> "E-AC3"
                else -> ""
            }
            val ch = f.channelCount
            // Channel suffix: 6 → " 5.1", 8 → " 7.1", 4 → " 4ch", while mono, stereo and NO_VALUE
            // add nothing. For example, AAC with 6 channels gives "AAC 5.1".
            val chs = if (ch > 2) " " + (if (ch == 6) "5.1" else if (ch == 8) "7.1" else "${ch}ch") else ""
            parts += codec + chs
        }
        // Blank parts are dropped before joining. A 1080p HEVC video with AAC 5.1 audio gives
        // "1080p · HEVC · AAC 5.1", and with no selected tracks the result is "".
        return parts.filter { it.isNotBlank() }.joinToString(" \u00b7 ")
    }

    /**
     * Builds a new player on every call, and the caller owns and must release it. get() caches one
     * for single play; forMulti picks smaller buffers and the untee'd source.
     */
    fun build(forMulti: Boolean): ExoPlayer {
        val ctx = AmpApp.ctx
        val renderers = DefaultRenderersFactory(ctx)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            .setEnableDecoderFallback(true)
        // Tighter buffers for multiview and on TV.
        val loadBuilder = DefaultLoadControl.Builder().also {
            // The arguments are DefaultLoadControl's min buffer, max buffer, buffer needed to
            // start, and buffer needed to resume after a rebuffer, all in ms. Multiview starts
            // after 1.5 s of media; single play waits for 2.5 s.
            if (forMulti) it.setBufferDurationsMs(8000, 20000, 1500, 3000)
            else it.setBufferDurationsMs(15000, 40000, 2500, 5000)
            // Byte budget across all tracks: 5 MiB (5,242,880 bytes) per multiview player on TV,
            // up to 40 MiB for single play off TV.
            it.setTargetBufferBytes(
                if (forMulti) (if (Env.tv) 5*1024*1024 else 8*1024*1024)
                else if (Env.tv) 24*1024*1024 else 40*1024*1024)
        }
        // Single-stream play tees the loaded bytes into Dvr's sink; multiview keeps the plain
        // network source.
        val http = OkHttpDataSource.Factory(Net.stream)
            .setUserAgent("EVVODEX/1.5.8 (Android; Media3)")
        // DefaultDataSource sends http(s) URIs to the OkHttp factory and opens local schemes
        // (file, asset, content) itself.
        val upstream = DefaultDataSource.Factory(ctx, http)
        // The lambda runs for each opened source, so every load gets a new TeeDataSource and a new
        // Dvr.sink() call.
        val factory: DataSource.Factory = if (forMulti) upstream else DataSource.Factory {
            TeeDataSource(upstream.createDataSource(), Dvr.sink())
        }
        val adaptive = DefaultMediaSourceFactory(factory, DefaultExtractorsFactory())
        // With audio-becoming-noisy handling on, ExoPlayer pauses when the audio output is
        // unplugged.
        val player = ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(adaptive)
            .setLoadControl(loadBuilder.build())
            .setHandleAudioBecomingNoisy(true)
            .build()
        // Subtitles stay off until start() applies the caption preferences.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(Media3C.TRACK_TYPE_TEXT, true).build()
        return player
    }

    fun get(): ExoPlayer {
        // Builds the single-stream player on first use, and again after release() has set exo to
        // null.
        if (exo == null) exo = build(forMulti = false)
        return exo!!
    }

    // Cap the video to 720p, or lift the cap.
    fun cap(force: Boolean) {
        // Does nothing when no player exists yet. start() calls it right after get(), so the cap
        // applies to the player that is about to load.
        exo?.let { if (force) capVideo(it, 1280, 720) else capVideo(it, Int.MAX_VALUE, Int.MAX_VALUE) }
    }

    // Live streams go through Shift (time-shift); VOD seeks and pauses the player directly.
    fun handleKey(keyCode: Int): Boolean {
        // Returns false without a player, so the key goes on to the normal handlers.
        val ex = exo ?: return false
        when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> Shift.togglePause()
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                val req = current
                // VOD rewinds 10 s, clamped at 0. Live streams, and the case with no current
                // request, go to Shift instead.
                if (req != null && !req.live) ex.seekTo((ex.currentPosition - 10000).coerceAtLeast(0L))
                else Shift.seekBy(-600L)
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                val req = current
                // VOD skips 30 s ahead; live goes to Shift. With no current request this also goes
                // to Shift.
                if (req != null && !req.live) ex.seekTo(ex.currentPosition + 30000)
                else Shift.seekBy(600L)
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                val req = current
                // VOD, or no request, resumes the player directly. On live, Play toggles only when
                // pausedAt > 0, so pressing it on a running stream changes nothing.
                if (req == null || !req.live) ex.playWhenReady = true
                else if (pausedAt > 0L) Shift.togglePause()
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                val req = current
                // The mirror of Play: live toggles only when it isn't already paused (pausedAt ==
                // 0).
                if (req == null || !req.live) ex.playWhenReady = false
                else if (pausedAt == 0L) Shift.togglePause()
            }
            else -> return false
        }
        // True tells the caller the key was consumed; unknown key codes returned false above.
        return true
    }

    fun release() {
        // Unlike stop(), this frees the ExoPlayer and drops the listener reference but leaves
        // info, error, tracks and Shift alone. savePos() must run before exo and current are
        // nulled, because it reads both.
        Dvr.onPlayerStop()
        cancelPending()
        retryMsg = ""
        savePos()
        exo?.release()
        exo = null
        listener = null
        current = null
    }

    fun stop() {
        // Keeps the ExoPlayer and its listeners for reuse and clears everything the screen shows.
        // savePos() runs before current is nulled so the VOD position is still recorded.
        Dvr.onPlayerStop()
        cancelPending()
        Shift.cancel()
        pausedAt = 0L
        behind = 0L
        retryMsg = ""
        savePos()
        exo?.let {
            it.stop()
            it.clearMediaItems()
        }
        current = null
        info = ""
        error = ""
        tracks = null
    }

    fun suspendForMulti() {
        // Stops the single stream but keeps current, info and tracks. The screen can then reopen
        // the same request with Player.start(r) when multiview ends without a pick.
        Dvr.onPlayerStop()
        cancelPending()
        Shift.cancel()
        retryMsg = ""
        buffering = false
        error = ""
        exo?.let {
            it.stop()
            it.clearMediaItems()
        }
    }

    // Remember the VOD position; near the end it is reset to the start.
    fun savePos() {
        val req = current ?: return
        val ex = exo ?: return
        // Only VOD with a non-blank posKey and a known duration is saved. Live streams, or an
        // unknown duration (C.TIME_UNSET is negative), save nothing.
        if (!req.live && req.posKey.isNotBlank() && ex.duration > 0) {
            val pos = ex.currentPosition
            // With 20 s left the position resets to the start. For a 3,600,000 ms title, 3,590,000
            // is past 3,580,000 and saves 0, while 1,000,000 saves 1,000,000.
            Store.setPos(req.posKey, if (pos > ex.duration - 20_000) 0L else pos)
        }
    }

    fun duck(on: Boolean) {
        runCatching {
            // Ducking mutes fully (volume 0) rather than lowering the level; any failure is
            // swallowed.
            exo?.volume = if (on) 0f else 1f
        }
    }

    // Start or switch the single player. A retry keeps the current round count.
    fun start(req: PlayReq, pos: Long = 0L, retry: Boolean = false) {
        // A retry keeps the round count, so repeated Retry presses add up toward the Report
        // threshold.
        if (!retry) rounds = 0
        Dvr.onPlay(req)
        cancelPending()
        // The reconnect budget starts fresh on every start, retries included.
        tries = 0
        retryMsg = ""
        Shift.cancel()
        pausedAt = 0L
        // A catch-up request (shift ≠ 0) keeps the current behind value; a live-edge start zeroes
        // it.
        if (req.shift == 0L) behind = 0L
        Diag.add((if (req.live) "play live " else "play vod ") + req.title.take(40) + (if (req.shift != 0L) " (catch-up)" else ""))
        current = req
        error = ""
        // Every start tries the request's first url.
        urlIdx = 0
        val player = get()
        // The 720p cap applies only on TV while Nav.play is null; in every other case it is
        // lifted.
        cap(Env.tv && Nav.play == null)
        // Audio and subtitle language from the profile, else the global caption setting.
        runCatching {
            val p = Profiles.cur
            val up = Profiles.applies("prefs")
            // Subtitle language: the profile's value when profile prefs apply and it isn't "off",
            // otherwise the global caption language if captions are on, otherwise "", which
            // becomes null below. Text tracks stay disabled only when global captions are off and
            // the profile gives no language. For example, ccOn false with profile su "fr" enables
            // subtitles in "fr".
            val subRaw = if (up && p.su != "off") p.su else if (Store.ccOn) Store.ccLang else ""
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverrides()
                .setTrackTypeDisabled(Media3C.TRACK_TYPE_TEXT, !Store.ccOn && (!up || p.su == "off" || p.su.isBlank()))
                .setPreferredAudioLanguage(if (up && p.au.isNotBlank()) p.au else null)
                .setPreferredTextLanguage(subRaw.ifBlank { null })
                .build()
        }
        // The listeners are attached once per ExoPlayer. Later starts reuse them, and they read
        // current and the other fields at callback time.
        if (listener == null) {
            listener = object : Media3Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playing = isPlaying
                    // Keep the retry budget until the stream has played steadily for a while.
                    mainHandler.removeCallbacks(resetTries)
                    // A pause within 15 s removes the pending reset, so a stream that stutters
                    // keeps its used tries. The count only resets after 15 s of unbroken play.
                    if (isPlaying) {
                        retryMsg = ""
                        mainHandler.postDelayed(resetTries, 15000)
                    }
                }
                override fun onTracksChanged(tracks: Tracks) {
                    info = describe(tracks)
                    this@Player.tracks = tracks
                }
                override fun onPlaybackStateChanged(state: Int) {
                    // STATE_IDLE after a reconnect's stop() still shows the spinner, because
                    // retryMsg is non-empty then.
                    buffering = (state == Media3Player.STATE_BUFFERING) || (retryMsg.isNotEmpty())
                    if (state == Media3Player.STATE_READY) error = ""
                    // A live stream should never end: reconnect, or go back to live from catch-up.
                    if (state == Media3Player.STATE_ENDED && current?.live == true) {
                        // At the live edge (shift 0) the end is treated as a failure with code 0;
                        // in catch-up Shift returns to live. Exceptions are swallowed.
                        runCatching { if (current?.shift == 0L) next(null) else Shift.goLive() }
                    }
                }
                override fun onPlayerError(e: PlaybackException) {
                    // A failure in the recovery itself still ends in a visible error.
                    runCatching { next(e) }.onFailure {
                        // This fallback runs only if next() itself throws; it clears the reconnect
                        // state so the error panel replaces the spinner.
                        retryMsg = ""; buffering = false
                        error = "This stream isn't available right now."
                    }
                }
            }.also { player.addListener(it) }
            // These analytics hooks only write to Diag and do not affect playback.
            player.addAnalyticsListener(object : AnalyticsListener {
                override fun onAudioUnderrun(
                    eventTime: AnalyticsListener.EventTime,
                    bufferSize: Int,
                    bufferSizeMs: Long,
                    elapsedSinceLastFeedMs: Long
                ) {
                    Diag.add("audio underrun $bufferSizeMs ms")
                }
                override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
                    // Only batches of 10 or more dropped frames are logged.
                    if (droppedFrames >= 10) Diag.add("dropped $droppedFrames frames in $elapsedMs ms")
                }
                override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
                    Diag.add("player state " + when (state) {
                        Media3Player.STATE_IDLE -> "idle"
                        Media3Player.STATE_BUFFERING -> "buffering"
                        Media3Player.STATE_READY -> "ready"
                        Media3Player.STATE_ENDED -> "ended"
                        else -> state.toString()
                    })
                }
                override fun onVideoDecoderInitialized(
                    eventTime: AnalyticsListener.EventTime,
                    decoderName: String,
                    initializedTimestampMs: Long,
                    initializationDurationMs: Long
                ) {
                    Diag.add("video decoder $decoderName")
                }
            })
        }
        // After a network change, drop the pooled connections off the main thread before loading.
        if (Vpn.epoch != evictedEpoch) {
            // The epoch is recorded before the eviction thread runs, so a second start in the same
            // epoch loads at once. The connection pools are emptied off the main thread.
            evictedEpoch = Vpn.epoch
            Thread {
                runCatching {
                    Net.stream.connectionPool.evictAll()
                    Net.http.connectionPool.evictAll()
                }
                // The load is posted back to the main looper and skipped if another request has
                // been started during the eviction.
                mainHandler.post { if (current === req) load(pos) }
            }.start()
        } else {
            load(pos)
        }
        // Always scheduled. guard() returns at once unless the route changed within the last three
        // minutes.
        guard(req, 1)
    }

    // The network changed mid-stream: drop the stale connections and reopen the stream.
    fun restart() {
        // Recording the epoch here keeps the next start() from emptying the pools again for the
        // same change.
        evictedEpoch = Vpn.epoch
        dropStaleConnections()
        restartRound(1)
    }

    // Network epoch whose connections were last dropped.
    private var evictedEpoch = 0

    /**
     * Fire-and-forget: the eviction thread is not ordered with any load that follows, and its
     * failures are swallowed.
     */
    fun dropStaleConnections() {
        Thread {
            runCatching {
                Net.stream.connectionPool.evictAll()
                Net.http.connectionPool.evictAll()
            }
        }.start()
    }

    private fun cancelPending() {
        // Removes the queued reload and the 15 s budget reset. The follow-up checks posted by
        // guard() and restartRound() are not tracked, and they guard themselves by comparing
        // current with their request.
        pending?.let { mainHandler.removeCallbacks(it) }
        pending = null
        mainHandler.removeCallbacks(resetTries)
    }

    // Shortly after a network change, check the stream 7s in and reopen it if it hung.
    private fun guard(req: PlayReq, round: Int) {
        // Runs up to three rounds: start() posts round 1, and each reopen posts the next one until
        // round 4 returns here. A hung stream is checked at 7 s, reloaded 0.7 s later, and checked
        // again 7 s after that.
        if (!recentRouteChange() || round > 3) return
        mainHandler.postDelayed({
            // Acts only while the same request is current, it is not playing, and no error is
            // shown.
            if (current === req && (!playing || error.isNotEmpty()) && error.isEmpty()) {
                // A VOD the user paused is left alone.
                if (!req.live) {
                    val ex = exo
                    // Here playWhenReady false means the user paused, since load() sets it to
                    // true.
                    if (ex == null || !ex.playWhenReady) return@postDelayed
                }
                Diag.add("stream hung after network change - reopening ($round)")
                var pos = 0L
                // VOD and catch-up reopen at their current position. At the live edge pos stays 0
                // and the stream restarts at its default position.
                if (!req.live || req.shift != 0L) {
                    exo?.let { pos = it.currentPosition }
                }
                dropStaleConnections()
                // The player is stopped first so the stale connection stops loading during the 700
                // ms before the reload.
                runCatching { exo?.stop() }
                mainHandler.postDelayed({
                    if (current === req) {
                        urlIdx = 0
                        load(pos)
                        guard(req, round + 1)
                    }
                }, 700)
            }
        }, 7000)
    }

    // True for three minutes after the network route last changed.
    private fun recentRouteChange() =
        Vpn.changedAt != 0L && System.currentTimeMillis() - Vpn.changedAt < 3 * 60_000

    private fun restartRound(round: Int) {
        val req = current ?: return
        val ex = exo ?: return
        // A VOD that is not playing (paused or stalled) is left alone; live streams are always
        // reopened.
        if (!req.live && !ex.isPlaying) return
        // Same position rule as guard(): the live edge restarts from the default position, and VOD
        // or catch-up resumes where it was.
        val pos = if (req.live && req.shift == 0L) 0L else ex.currentPosition
        if (req.live && req.shift == 0L) behind = 0L
        cancelPending()
        tries = 0
        error = ""
        // The message and buffering flag keep the spinner and "Switching network…" on screen until
        // the stream plays again, when onIsPlayingChanged clears the message.
        retryMsg = "Switching network…"
        buffering = true
        Diag.add("restart stream (network changed) round $round")
        Thread {
            runCatching {
                Net.stream.connectionPool.evictAll()
                Net.http.connectionPool.evictAll()
            }
        }.start()
        runCatching { ex.stop() }
        pending = Runnable {
            pending = null
            if (current === req) {
                urlIdx = 0
                load(pos)
            }
        }
        // The reload runs 900 ms after the stop. It is stored in pending so a later start() or
        // next() can remove it.
        mainHandler.postDelayed(pending!!, 900)
        // Still not playing after the reopen: try another round.
        if (round < 3) mainHandler.postDelayed({
            // The check runs 8 s after each round and stops after round 3. A stream still down
            // then is left to the player's own error path.
            if (current === req && (!playing || error.isNotEmpty())) restartRound(round + 1)
        }, 8000)
    }

    /**
     * Same as start() except that rounds keeps counting, which drives the Report button.
     */
    fun retry(req: PlayReq) = start(req, retry = true)

    // Index of the url being tried in the current request's list.
    private var urlIdx = 0

    private fun load(pos: Long) {
        val req = current ?: return
        try {
            val player = get()
            // The index is clamped to the last url. An empty url list gives index -1, the lookup
            // throws, and the catch hands it to next(null).
            player.setMediaItem(MediaItem.fromUri(req.urls[urlIdx.coerceAtMost(req.urls.lastIndex)]), pos)
            player.prepare()
            player.playWhenReady = true
            // A fresh load is never paused, so the live pause marker is cleared.
            pausedAt = 0L
        } catch (t: Throwable) {
            // Couldn't even accept the url (an .m3u8 without the HLS module): a failure like a
            // broken stream, so the other format, the reconnects and the visible error follow.
            next(null)
        }
    }

    // Recover from a playback error: next url, then back to live for catch-up, then a few
    // delayed reconnects, and finally a visible error.
    internal fun next(e: PlaybackException?) {
        val req = current ?: return
        // Code 0 means no exception: an ended live stream or a url the player would not take.
        val code = e?.errorCode ?: 0
        Diag.add("stream problem code $code try $tries")
        // A decoder failure is not fixed by another url or a reconnect.
        val decode = code == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
        // Same position rule as the reopen paths; computed before any state changes.
        val pos = if (!req.live || req.shift != 0L) exo?.currentPosition ?: 0L else 0L
        if (req.live && req.shift == 0L) behind = 0L
        // Tries the next url before any reconnect. With two urls, the first failure moves to index
        // 1 and the second falls through to the reconnects, each of which starts again at index 0.
        if (!decode && urlIdx < req.urls.lastIndex) {
            urlIdx++
            load(pos)
            return
        }
        // tries grows only in the branch below, so catch-up gets two delayed reconnects and its
        // third failure returns to live. A decoder failure returns to live at once.
        if (req.shift != 0L && (decode || tries >= 2)) {
            Nav.toast = "Catch-up isn't available for that moment, back to live"
            Shift.goLive()
            return
        }
        // Decoder failures skip the reconnects and go straight to the error.
        if (!decode && tries < MAX_TRIES) {
            tries++
            retryMsg = "Reconnecting… $tries/$MAX_TRIES"
            buffering = true
            cancelPending()
            exo?.stop()
            pending = Runnable {
                pending = null
                if (current === req) {
                    urlIdx = 0
                    load(pos)
                }
            }
            // Backoff grows with tries: try 1 waits 1800 ms, try 2 waits 2400 ms, up to 4200 ms
            // for try 5. The sixth failure in a row falls through to the error.
            mainHandler.postDelayed(pending!!, tries * 600L + 1200L)
            return
        }
        // Recovery is over: the spinner goes, rounds goes up by one, and error gets a message
        // chosen by the failure code.
        retryMsg = ""
        buffering = false
        rounds++
        error = when (code) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Can't reach the stream. Check your connection."
            else -> if (decode) "This device can't decode this stream." else "This stream isn't available right now."
        }
    }
}

/**
 * Chip for the player's recent-channels row, drawn in one of three modes: the Guide chip, the
 * Clear chip (also used when chan is null), or a channel chip. Guide and Clear are 120 dp wide and
 * channel chips 190 dp. The focus flag f switches the text to dark colours on the focused chip. A
 * channel chip's second line shows "Watching now" first, then "Last channel", then the current
 * programme title, else nothing.
 */
@Composable internal fun HistChip(chan: Chan? = null, now: Boolean = false, isLast: Boolean = false, modifier: Modifier = Modifier, clear: Boolean = false, guide: Boolean = false, onClick: () -> Unit, onRemove: (() -> Unit)? = null) {
  FocusBox(modifier = modifier.width(if (clear || guide) 120.dp else 190.dp), shape = RoundedCornerShape(12.dp), onClick = onClick, onRemove = onRemove, selected = now, background = if (now) Color(0xFF2A2750) else Color(0xFF1B1B2E), scaleOnFocus = false) { f ->
    val titleColor = if (f) Color(0xFF111122) else Color.White
    Row(Modifier.padding(8.dp).heightIn(min = 36.dp), verticalAlignment = Alignment.CenterVertically) {
    if (guide) { Icon2(Ic.Tv, if (f) Color(0xFF111122) else C.cyan, 20.dp); Spacer(Modifier.width(8.dp)); Column { Txt("Guide", 13.sp, color = titleColor, fontWeight = FontWeight.SemiBold, maxLines = 1); Txt("all channels", 11.sp, color = if (f) Color(0xFF555566) else Color(0xFFB4B8D0), maxLines = 1) } }
    else if (clear || chan == null) { Icon2(Ic.Trash, if (f) Color(0xFF111122) else C.warn, 20.dp); Spacer(Modifier.width(8.dp)); Column { Txt("Clear", 13.sp, color = titleColor, fontWeight = FontWeight.SemiBold, maxLines = 1); Txt("recent", 11.sp, color = if (f) Color(0xFF555566) else Color(0xFFB4B8D0), maxLines = 1) } }
    else {
      ChanLogo(chan, 36.dp); Spacer(Modifier.width(10.dp))
      Column {
        Txt(chan.name, 13.sp, color = titleColor, fontWeight = FontWeight.SemiBold, maxLines = 1)
        val prog = Epg.current(chan.ek)
        val text = when { now -> "● Watching now"; isLast -> "↺ Last channel"; prog != null -> prog.title ?: ""; else -> "" }
        Txt(text, 11.sp, color = if (f) Color(0xFF555566) else when { now -> C.ok; isLast -> C.accent; else -> Color(0xFFB4B8D0) }, maxLines = 1)
      }
    }
  } }
}

/**
 * Shows the player menu as a modal card 620 dp wide. The `first` requester is passed both to
 * AutoFocus and to the menu content; onDismiss is also the modal's dismiss action.
 */
@Composable internal fun PlayerMenu(
    req: PlayReq, cur: Chan?, last: Chan?, onTune: (Chan) -> Unit,
    onFav: () -> Unit, onLeave: (Int?) -> Unit, onDismiss: () -> Unit, onAudio: () -> Unit = PlayerMenuDismiss
) {
    val first = remember { FocusRequester() }
    AutoFocus(first)
    Modal(onDismiss) {
        DlgCard(width = 620.dp) {
            PlayerMenuContent(req, cur, last, onLeave, onDismiss, onAudio, onFav, onTune, first)
        }
    }
}

/** The player menu's body, in the order of [PlayerMenuDialogContent]. */
@Composable internal fun ColumnScope.PlayerMenuContent(
    r: PlayReq, cur: Chan?, last: Chan?, onLeave: (Int?) -> Unit, onDismiss: () -> Unit,
    onAudio: () -> Unit, onFav: () -> Unit, onTune: (Chan) -> Unit, first: FocusRequester,
) = PlayerMenuDialogContent(r, cur, last, onLeave, onDismiss, onAudio, onFav, onTune, first)(this)

/**
 * The full-screen player: video surface, auto-hiding chrome, live time-shift bar, TV settings and
 * history rows, error and retry panel, and the dialogs. Fields kept as MutableState holders (the
 * ones ending in S) are passed to top-level helpers such as tune, zap and the swipe handlers,
 * which write them directly. One key handler decides every remote key, checked in a fixed order of
 * priority.
 */
@Composable
fun PlayerScreen(req: PlayReq, onClose: () -> Unit) {
    // The request on screen. It starts as req, is replaced when req changes, and the tune/zap
    // helpers update it through rS.
    val rS = remember { mutableStateOf(req) }
    var r by rS
    val chromeS = remember { mutableStateOf(true) }
    var chrome by chromeS
    val pinnedS = remember { mutableStateOf(false) }
    var pinned by pinnedS
    val menuS = remember { mutableStateOf(false) }
    var menu by menuS
    // Bumped on every interaction. It is a key of the auto-hide effect, so each bump restarts the
    // hide timer.
    val touchS = remember { mutableStateOf(0) }
    var touch by touchS
    // Time of the last OK (ms) used for double-OK detection within 450 ms; 0 means no pending
    // first press.
    var lastOk by remember { mutableStateOf(0L) }
    // Records whether the first OK of a possible double press toggled pause, so the second press
    // can undo it.
    var lastOkToggled by remember { mutableStateOf(false) }
    // Set once a held Right has triggered flash-back, so releasing it doesn't also step the time
    // shift.
    var rightHeld by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val fr = remember { FocusRequester() }
    val histFr = remember { FocusRequester() }
    val ctlFr = remember { FocusRequester() }
    val ctlOpenS = remember { mutableStateOf(false) }
    var ctlOpen by ctlOpenS
    val setsS = remember { mutableStateOf(false) }
    var sets by setsS
    val setOpenS = remember { mutableStateOf(false) }
    var setOpen by setOpenS
    val setFr = remember { FocusRequester() }
    // Set on the first KeyDown of a TV double OK and kept through its KeyUp, so both events of the
    // second press are consumed.
    var dbl by remember { mutableStateOf(false) }
    val layPickS = remember { mutableStateOf(false) }
    var layPick by layPickS
    // Starts from Multi.on, so a screen recomposed while multiview is up keeps showing it.
    var mv by remember { mutableStateOf(Multi.on) }
    val audioDlgS = remember { mutableStateOf(false) }
    var audioDlg by audioDlgS
    // Clock value for the time-shift labels, refreshed by the ticker below.
    var clk by remember { mutableStateOf(Epg.now()) }
    val histRefocusS = remember { mutableStateOf(0) }
    var histRefocus by histRefocusS
    val histOpenS = remember { mutableStateOf(false) }
    var histOpen by histOpenS
    val rmAskS = remember { mutableStateOf<Chan?>(null) }
    var rmAsk by rmAskS
    val rmIdxS = remember { mutableStateOf(-1) }
    var rmIdx by rmIdxS
    // Maps channel ids to their chip's focus requester. The chip items fill it, and the focus
    // effects look up the current channel's chip in it.
    val chipFr = remember { HashMap<Int, FocusRequester>() }
    // Ids of the recent chips in display order, rebuilt on every composition from recent.
    val recentIds = remember { ArrayList<Int>() }
    val retryFr = remember { FocusRequester() }
    val density = LocalDensity.current

    // On error move focus to Retry, otherwise back to the player surface.
    LaunchedEffect(Player.error.isNotEmpty()) {
        // Keyed on the boolean, so it runs again only when an error appears or clears. The 200 ms
        // delay lets the Retry button get laid out before it takes focus.
        if (Player.error.isEmpty()) {
            runCatching { fr.requestFocus() }
            return@LaunchedEffect
        }
        delay(200)
        runCatching { retryFr.requestFocus() }
    }
    val live = r.live
    // A new req starts playback only if its urls differ from what is playing. Reopening the screen
    // on a stream that is already running, such as a live preview kept on Home, leaves it alone.
    // VOD resumes from the saved position.
    LaunchedEffect(req) {
        r = req
        if (Player.current?.urls != req.urls) {
            Player.start(req, if (req.posKey.isNotBlank()) Store.pos(req.posKey) else 0L)
        }
        runCatching { fr.requestFocus() }
    }
    // Auto-hide the chrome; a pinned panel stays up longer.
    LaunchedEffect(chrome, touch) {
        if (chrome) {
            // For example, unpinned chrome hides 5 s after the last touch. Each touch bump
            // restarts the delay from the beginning.
            delay(if (pinned) 9000L else 5000L)
            chrome = false
            pinned = false
        }
    }
    LaunchedEffect(chrome) {
        // Hiding the chrome also collapses every panel row and returns focus to the surface.
        if (!chrome) {
            histOpen = false
            ctlOpen = false
            sets = false
            setOpen = false
            runCatching { fr.requestFocus() }
        }
    }
    // When the TV panel opens, focus the settings row or the current channel chip.
    LaunchedEffect(chrome && pinned, sets) {
        // Showing the settings row closes the history row's state and the other way round. Nothing
        // is focused unless this is live on TV with pinned chrome.
        if (sets) histOpen = false else setOpen = false
        if (!live || !Env.tv || !chrome || !pinned) return@LaunchedEffect
        delay(80)
        // The target may not be laid out yet, so focus is tried up to six times 70 ms apart. If it
        // never lands, the time-control play button is focused instead.
        repeat(6) {
            // Settings focus their first tile; otherwise the current channel's chip if one is
            // registered, else the history row.
            val target = if (sets) setFr
            else r.chans.getOrNull(r.index)?.let { chipFr[it.id] } ?: histFr
            if (sets || recentIds.isNotEmpty()) {
                if (runCatching { target.requestFocus() }.isSuccess) return@LaunchedEffect
            }
            delay(70)
        }
        if (!sets) runCatching { ctlFr.requestFocus() }
    }
    // After removing a history chip, focus its neighbour.
    LaunchedEffect(histRefocus) {
        if (histRefocus <= 0) return@LaunchedEffect
        delay(320)
        // The removed chip's index is clamped to the shortened list. Removing the last of three
        // chips (index 2) leaves two, so focus goes to index 1.
        val id = recentIds.getOrNull(rmIdx.coerceAtMost(recentIds.size - 1).coerceAtLeast(0))
        val target = id?.let { chipFr[it] }
        rmIdx = -1
        if (target != null && runCatching { target.requestFocus() }.isSuccess) return@LaunchedEffect
        if (runCatching { histFr.requestFocus() }.isFailure) runCatching { fr.requestFocus() }
    }
    LaunchedEffect(menu) {
        // The 100 ms wait after the menu closes lets the dialog leave before focus returns to the
        // surface.
        if (menu) return@LaunchedEffect
        delay(100)
        runCatching { fr.requestFocus() }
    }
    DisposableEffect(Unit) {
        // A live stream that Nav.closePlayer handed back to the Home preview on TV plays on there.
        onDispose { if (!(Env.tv && Nav.play == null && Nav.tab == 0 && Player.current?.live == true)) Player.stop() }
    }
    DisposableEffect(Unit) {
        // The remove prompt, the menu, the layout picker and the audio dialog are dialogs that
        // close on Back themselves. On a live stream Back then hides the chrome (BackOrClosePlayerAction);
        // only after that does it close the player. A VOD chrome is not hidden by Back; Back closes
        // the player.
        Nav.playBack = ChromeAutoHide(rS, chromeS, rmAskS, menuS, layPickS, audioDlgS, pinnedS, histOpenS, ctlOpenS, setsS, setOpenS)
        ClearPlayBackOnDispose()
    }
    var pos by remember { mutableStateOf(0L) }
    var dur by remember { mutableStateOf(0L) }
    // Position and clock ticker: faster while VOD controls are visible.
    LaunchedEffect(Unit) {
        while (true) {
            // VOD always ticks. Live ticks only while the chrome, a pause, a pending shift target
            // or a non-zero behind needs the values.
            val active = chrome || !live || Player.pausedAt > 0L || Shift.target != null || Player.behind > 0L
            if (active) {
                val p = Player.get()
                if (!live) {
                    pos = p.currentPosition
                    dur = p.duration.coerceAtLeast(0L)
                }
                clk = Epg.now()
            }
            // VOD with visible controls updates every 500 ms; everything else every second.
            delay(if (active && !live) 500L else 1000L)
        }
    }
    val cur = if (live) r.chans.getOrNull(r.index) else null
    val byId = remember(Repo.channels) { Repo.channels.associateBy { it.id } }
    // Channels found only in the request's own list are merged in, so their history entries still
    // resolve. Ids that match no channel are dropped, and the list passes the parental filter and
    // is cut to 15.
    val recent = remember(Nav.histVer, byId, r.chans, CatPrefs.ver) {
        val all = HashMap(byId)
        for (c in r.chans) all.putIfAbsent(c.id, c)
        Parental.filterChans(history("live").mapNotNull { all[it] }).take(15)
    }
    // Refreshed on every composition so the focus effects see the chips now shown.
    recentIds.clear()
    recentIds.addAll(recent.map { it.id })
    LaunchedEffect(CatPrefs.ver) {
        // Runs again when category prefs change. A live channel that became locked closes the
        // player, unless it plays from an xtream source other than Repo.xtLive.
        if (live && cur != null) {
            if (r.xt != null && r.xt?.key != Repo.xtLive?.key) return@LaunchedEffect
            if (Parental.chanLocked(cur)) {
                Player.stop()
                Nav.closePlayer(0)
                Nav.toast = "Locked \u2014 enter your PIN to watch this."
            }
        }
    }
    // The most recent channel other than the one playing; flash-back and the hold-Right gesture
    // jump to it.
    val last = recent.firstOrNull { it.id != cur?.id }
    val recentShown = live && recent.isNotEmpty()

    fun togglePause() {
        playerScreenTogglePause()
    }

    // Tuning shows the chrome unpinned, so a TV panel collapses. An id missing from the list gives
    // index 0, and a null xt keeps the current source.
    // Tuning, zapping, flash-back and leaving are PlayerScreen.kt's (VPN gate, parental PIN,
    // history, both stream formats, the resume request for Settings).
    fun tune(c: Chan, xt: Xtream? = null) = tv.evvodex.app.tune(rS, chromeS, pinnedS, touchS, c, xt)

    // dir -1 goes up the list and 1 goes down, matching the Up and Down keys below.
    fun zap(dir: Int) = tv.evvodex.app.zap(rS, chromeS, pinnedS, touchS, dir)

    fun flashBack() = tv.evvodex.app.flashBack(last, rS, chromeS, pinnedS, touchS)

    fun leave(code: Int?) = tv.evvodex.app.leave(menuS, rS, code)

    // Keys are checked in order, and the first branch that returns decides: multiview, live OK,
    // the TV panel rows, the phone panel, live Left/Right time steps, VOD OK, Menu, then plain
    // KeyDown navigation. Returning false lets focused children, and Back handling, see the key.
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(fr).focusable()
            .onPreviewKeyEvent { e ->
                // Multiview on top takes its own keys.
                if (mv) return@onPreviewKeyEvent false
                // All three confirm keys count as OK.
                val ok = e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter
                val panel = live && chrome && pinned
                val down = e.type == KeyEventType.KeyDown
                if (live && ok && Player.error.isEmpty()) {
                    if (down && e.nativeKeyEvent.repeatCount == 0) {
                        // Computed once per press (repeat 0). It is true only on TV with the
                        // pinned panel open, settings closed, and a previous OK less than 450 ms
                        // ago.
                        dbl = Env.tv && panel && !sets && lastOk > 0L &&
                            System.currentTimeMillis() - lastOk < 450L
                    }
                    // Both events of the second press are consumed; the KeyUp opens the settings
                    // row.
                    if (dbl) {
                        if (e.type == KeyEventType.KeyUp) {
                            dbl = false
                            lastOk = 0L
                            touch++
                            sets = true
                        }
                        return@onPreviewKeyEvent true
                    }
                    // With no panel, the OK KeyUp opens and pins the chrome and records lastOk for
                    // the next double press. The KeyDown is consumed too.
                    if (!panel) {
                        if (e.type == KeyEventType.KeyUp) {
                            lastOk = System.currentTimeMillis()
                            touch++
                            chrome = true
                            pinned = true
                            sets = false
                        }
                        return@onPreviewKeyEvent true
                    }
                }
                // TV with the pinned live panel: every key counts as a touch, and the key's
                // meaning depends on which row holds focus.
                if (live && panel && Player.error.isEmpty() && Env.tv) {
                    touch++
                    if (setOpen) {
                        // In settings, Up goes back to the channels row, Down and the channel keys
                        // are swallowed, and Left/Right/OK go to the focused tile.
                        return@onPreviewKeyEvent when (e.key) {
                            Key.DirectionUp -> {
                                if (down) sets = false
                                true
                            }
                            Key.DirectionDown, Key.ChannelUp, Key.ChannelDown -> true
                            else -> false
                        }
                    }
                    if (histOpen) {
                        // In the history row, Up tries the time controls and falls back to the
                        // surface, Down opens settings, and Left/Right/OK go to the chips.
                        return@onPreviewKeyEvent when (e.key) {
                            Key.DirectionUp -> {
                                if (down && runCatching { ctlFr.requestFocus() }.isFailure) {
                                    runCatching { fr.requestFocus() }
                                }
                                true
                            }
                            Key.DirectionDown -> {
                                if (down) sets = true
                                true
                            }
                            Key.ChannelUp, Key.ChannelDown -> true
                            else -> false
                        }
                    }
                    // Focus is in neither row, meaning the time controls: Down moves to the
                    // current channel's chip, or to settings when no chip can take focus.
                    return@onPreviewKeyEvent when (e.key) {
                        Key.DirectionDown -> {
                            if (down) {
                                val target = r.chans.getOrNull(r.index)?.let { chipFr[it.id] } ?: histFr
                                if (recentShown) {
                                    if (runCatching { target.requestFocus() }.isFailure) sets = true
                                } else {
                                    sets = true
                                }
                            }
                            true
                        }
                        Key.DirectionUp, Key.ChannelUp, Key.ChannelDown -> true
                        else -> false
                    }
                }
                // Phone or non-TV live panel: Down opens the menu, and the vertical and channel
                // keys are swallowed. Directions and OK pass through to the focused control; other
                // keys fall through to the checks below.
                if (live && panel && Player.error.isEmpty() && !Env.tv) {
                    touch++
                    when (e.key) {
                        Key.DirectionDown -> {
                            if (down) menu = true
                            return@onPreviewKeyEvent true
                        }
                        Key.DirectionUp, Key.ChannelUp, Key.ChannelDown -> return@onPreviewKeyEvent true
                        Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter ->
                            return@onPreviewKeyEvent false
                    }
                }
                // Live with no panel or menu: Left steps the time shift back on its first KeyDown.
                // Right steps forward on KeyUp, unless the key was held.
                if (live && !panel && !menu && Player.error.isEmpty()) {
                    if (e.key == Key.DirectionRight || e.key == Key.DirectionLeft) {
                        touch++
                        if (e.key == Key.DirectionRight) {
                            if (down) {
                                // Holding right jumps back to the previous channel.
                                if (e.nativeKeyEvent.repeatCount > 0 && !rightHeld) {
                                    rightHeld = true
                                    flashBack()
                                    chrome = true
                                }
                            } else if (e.type == KeyEventType.KeyUp) {
                                if (rightHeld) {
                                    rightHeld = false
                                } else {
                                    chrome = true
                                    Shift.step(1)
                                }
                            }
                        } else if (down && e.nativeKeyEvent.repeatCount == 0) {
                            // Key repeats are ignored, so holding Left steps only once.
                            chrome = true
                            Shift.step(-1)
                        }
                        return@onPreviewKeyEvent true
                    }
                }
                // In practice only VOD reaches this: every live OK with no error returned above.
                // The KeyUp decides what happens; the KeyDown is just consumed.
                if (ok && Player.error.isEmpty()) {
                    if (e.type == KeyEventType.KeyUp) {
                        val now = System.currentTimeMillis()
                        // Two KeyUps less than 450 ms apart open the menu. For example, presses at
                        // t and t+300 ms do, while presses 600 ms apart count as two single
                        // presses.
                        if (now - lastOk < 450L) {
                            // Double OK: undo the pause from the first press and open the menu.
                            if (lastOkToggled) togglePause()
                            lastOk = 0L
                            lastOkToggled = false
                            menu = true
                            chrome = true
                            touch++
                        } else {
                            // A single press toggles pause when the pinned chrome is up, otherwise
                            // it shows and pins the chrome.
                            lastOk = now
                            touch++
                            if (chrome && pinned) {
                                togglePause()
                                lastOkToggled = true
                            } else {
                                chrome = true
                                pinned = true
                                lastOkToggled = false
                            }
                        }
                    }
                    return@onPreviewKeyEvent true
                }
                // Menu or Settings key: live on TV opens the settings row in the pinned panel, and
                // everything else opens the menu.
                if ((e.key == Key.Menu || e.key == Key.Settings) && e.type == KeyEventType.KeyUp) {
                    if (live && Env.tv && Player.error.isEmpty()) {
                        chrome = true
                        pinned = true
                        sets = true
                    } else {
                        menu = true
                        chrome = true
                    }
                    touch++
                    return@onPreviewKeyEvent true
                }
                // Only KeyDown reaches the navigation keys; Back and Escape, and any key while an
                // error shows, pass on to Back handling and the Retry row.
                if (!down) return@onPreviewKeyEvent false
                if (e.key == Key.Back || e.key == Key.Escape) return@onPreviewKeyEvent false
                if (Player.error.isNotEmpty()) return@onPreviewKeyEvent false
                touch++
                when (e.key) {
                    // On VOD the channel keys only show the chrome.
                    Key.DirectionUp, Key.ChannelUp -> {
                        if (live) zap(-1)
                        chrome = true
                        true
                    }
                    Key.ChannelDown -> {
                        if (live) zap(1)
                        chrome = true
                        true
                    }
                    // Down opens the menu on VOD and zaps to the next channel on live.
                    Key.DirectionDown -> {
                        if (!live) menu = true else zap(1)
                        chrome = true
                        true
                    }
                    // Left and Right seek VOD by 10 s, and the rewind is clamped at 0.
                    Key.DirectionLeft -> {
                        if (!live) {
                            val p = Player.get()
                            p.seekTo((p.currentPosition - 10000).coerceAtLeast(0L))
                        }
                        chrome = true
                        true
                    }
                    Key.DirectionRight -> {
                        if (!live) {
                            val p = Player.get()
                            p.seekTo(p.currentPosition + 10000)
                        }
                        chrome = true
                        true
                    }
                    // Previous-channel keys only work on live and don't show the chrome.
                    Key.MediaPrevious, Key.LastChannel -> {
                        if (live) flashBack()
                        true
                    }
                    else -> false
                }
            }
    ) {
        VideoSurface(Modifier.fillMaxSize(), false, true)
        // The 70 dp swipe threshold in pixels; at a density of 2 it is 140 px.
        val swipe = with(density) { 70.dp.toPx() }
        Box(
            Modifier.fillMaxSize()
                .tapOnly {
                    // A tap shows the chrome pinned, or hides it and unpins it.
                    touch++
                    chrome = !chrome
                    pinned = chrome
                }
                .pointerInput(live, last) {
                    // The drag is summed and decided once it ends: down opens the menu, up shows
                    // and pins the chrome, sideways on live flashes back.
                    val dx = Ref.FloatRef()
                    val dy = Ref.FloatRef()
                    detectDragGestures(
                        onDragStart = PlayerSwipeReset(dx, dy),
                        onDragEnd = PlayerSwipeDecision(dy, dx, swipe, live, menuS, touchS, chromeS, pinnedS, last, rS),
                        onDrag = PlayerSwipeDragHandler(dx, dy),
                    )
                }
        )
        // Reading clk re-evaluates the time-shift badge once per tick.
        if (live && !chrome && Player.error.isEmpty() &&
            (Player.pausedAt > 0L || Shift.target != null || clk.let { Shift.behindNow() >= 8L })
        ) {
            // The badge shows the seek target while a shift is pending, otherwise the current
            // distance from live. It is in seconds, hence the ×1000 for fmt().
            val behind = Shift.target ?: Shift.behindNow()
            Box(
                Modifier.align(Alignment.TopStart)
                    .then(if (!Env.tv) Modifier.systemBarsPadding() else Modifier)
                    .padding(20.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xCC000000))
                    .padding(horizontal = 12.dp, vertical = 7.dp)
            ) {
                // Below 8 s behind the text reads "live"; a pause adds the PAUSED prefix.
                Txt(
                    (if (Player.pausedAt > 0L) "\u23f8 PAUSED  " else "") +
                        (if (behind >= 8L) "\u2212" + fmt(behind * 1000) + " behind live" else "live"),
                    13.sp, C.warn, FontWeight.SemiBold, maxLines = 1,
                )
            }
        }
        // The spinner is hidden once an error is shown; the reconnect message appears under it
        // only during a recovery.
        if (Player.buffering && Player.error.isEmpty()) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.size(48.dp), color = C.accent)
                if (Player.retryMsg.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Txt(Player.retryMsg, 14.sp, Color.White, FontWeight.Medium)
                }
            }
        }
        if (Player.error.isNotEmpty()) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Txt(Player.error, 16.sp, Color.White, FontWeight.Medium)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Btn("Retry", { Player.retry(r) }, Modifier.focusRequester(retryFr))
                    Btn(if (r.live) "Change channel" else "Close", { Nav.closePlayer(null) }, primary = false)
                    // After four exhausted rounds (rounds ≥ 4) a Report button appears. Live
                    // prefers the channel report and otherwise falls back to the general bug
                    // report.
                    if (Player.rounds >= 4) {
                        if (r.live && ChannelReport.available()) {
                            Btn(
                                "Report", { ChannelReport.show(r, cur, "No picture or no sound") },
                                primary = false, icon = Ic.bug,
                            )
                        }
                        else if (BugReport.available()) {
                            Btn(
                                "Report",
                                {
                                    BugReport.show(
                                        "playback failed: " + Player.error + "\ntitle: " + r.title +
                                            (if (r.live) " (live)" else "")
                                    )
                                },
                                primary = false, icon = Ic.bug,
                            )
                        }
                    }
                }
            }
        }
        // Top bar: title, current programme or subtitle, the live or shift tag, and the track tags
        // from Player.info.
        if (chrome) {
            Box(
                Modifier.fillMaxWidth().align(Alignment.TopStart)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color(0xF2000000), Color(0xB3000000), Color.Transparent)
                        )
                    )
                    .then(if (!Env.tv) Modifier.systemBarsPadding() else Modifier)
                    .padding(start = 28.dp, top = 20.dp, end = if (Env.tv) 28.dp else 170.dp, bottom = 34.dp)
            ) {
                Column {
                    Txt(r.title, 22.sp, Color.White, FontWeight.SemiBold, maxLines = 1)
                    // Live shows the current programme title when the guide has one; otherwise the
                    // request's subtitle is shown if it isn't blank.
                    val prog = if (cur != null) Epg.current(cur.ek) else null
                    if (live && prog != null) {
                        Txt(prog.title, 14.sp, C.muted, maxLines = 1)
                    } else if (r.subtitle.isNotBlank()) {
                        Txt(r.subtitle, 14.sp, C.muted, maxLines = 1)
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (live) {
                            val behind = Shift.target ?: Shift.behindNow()
                            // "LIVE" within 8 s of the edge and not paused. Otherwise the tag
                            // shows PAUSED and/or how far behind, such as 90 s → "−" + fmt(90000).
                            if (behind < 8L && Player.pausedAt <= 0L) {
                                Tag("LIVE", C.bad, Color.White)
                            } else {
                                Tag(
                                    (if (Player.pausedAt > 0L) "PAUSED " else "") +
                                        (if (behind >= 8L) "\u2212" + fmt(behind * 1000) else ""),
                                    C.warn, Color.Black,
                                )
                            }
                        }
                        // One tag per part of the describe() label, with blank parts skipped.
                        for (part in Player.info.split(" \u00b7 ").filter { !it.isBlank() }) {
                            Tag(part)
                        }
                    }
                }
            }
            Row(
                Modifier.align(Alignment.TopEnd)
                    .then(if (!Env.tv) Modifier.systemBarsPadding() else Modifier)
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The favourite, captions, menu and close buttons appear only off TV, where there
                // is no remote.
                if (cur != null && !Env.tv) {
                    Btn(
                        if (Repo.isFav(cur.id)) "\u2605" else "\u2606",
                        {
                            touch++
                            Repo.toggleFavToast(cur)
                        },
                        primary = false,
                    )
                }
                if (!Env.tv) {
                    Btn("CC", {
                        touch++
                        audioDlg = true
                    }, primary = false)
                }
                if (!Env.tv) {
                    Btn("\u2630", { menu = true }, primary = false)
                }
                if (!Env.tv) {
                    Btn("\u2715", { Nav.closePlayer(null) }, primary = false)
                }
            }
            // The bottom panel: always for VOD, and for live only while pinned.
            if (!live || pinned) {
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent, Color(0xE6070710),
                                    Color(0xF5070710), Color(0xFA070710),
                                )
                            )
                        )
                        .then(if (!Env.tv) Modifier.navigationBarsPadding() else Modifier)
                        .padding(horizontal = 24.dp)
                        .padding(top = 44.dp, bottom = 16.dp)
                ) {
                    if (!live && dur > 0L) {
                        Box(
                            Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp))
                                .background(Color(0x44FFFFFF))
                        ) {
                            // The fill is pos/dur clamped to 0..1, so 30 min into a 60 min title
                            // fills half the bar.
                            Box(
                                Modifier.fillMaxWidth((pos.toFloat() / dur).coerceIn(0f, 1f)).fillMaxHeight()
                                    .background(C.grad)
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Txt(fmt(pos), 12.sp, C.muted)
                            Txt(fmt(dur), 12.sp, C.muted)
                        }
                        // Phone-only seek buttons, 10 s each way; rewind is clamped at 0.
                        if (!Env.tv) {
                            Row(
                                Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                Btn("\u221210s", {
                                    touch++
                                    val p = Player.get()
                                    p.seekTo((p.currentPosition - 10000).coerceAtLeast(0L))
                                }, primary = false)
                                Spacer(Modifier.width(10.dp))
                                Btn(if (Player.playing) "Pause" else "Play", {
                                    touch++
                                    togglePause()
                                })
                                Spacer(Modifier.width(10.dp))
                                Btn("+10s", {
                                    touch++
                                    val p = Player.get()
                                    p.seekTo(p.currentPosition + 10000)
                                }, primary = false)
                            }
                        }
                    }
                    if (live) {
                        // Channels with no archive value get no catch-up window.
                        val arch = cur?.arch ?: 0
                        // Catch-up window in seconds, capped at two hours.
                        val window = if (arch > 0) minOf(arch * 86400L, 7200L) else 0L
                        val now = clk
                        val behind = Shift.target ?: Shift.behindNow()
                        val paused = Player.pausedAt > 0L
                        // The bar fills up to the play point. With a 7200 s window and 1800 s
                        // behind, frac = 0.75; with no window the bar is full.
                        val frac = if (window > 0L) (1f - behind.toFloat() / window).coerceIn(0f, 1f) else 1f
                        // The same 8 s threshold as the tags decides "at live".
                        val atLive = behind < 8L
                        // Shows Play when live is paused, or when it is neither playing, paused
                        // nor buffering, such as after a stop or an error.
                        val showPlay = paused ||
                            !(Player.playing || Player.pausedAt != 0L || Player.buffering)
                        Row(
                            Modifier.fillMaxWidth().onFocusChanged {
                                ctlOpen = it.hasFocus
                                if (it.hasFocus) {
                                    pinned = true
                                    touch++
                                }
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Phone-only buttons: flash-back appears when a previous channel
                            // exists, and the up button when there is more than one channel to zap
                            // through.
                            if (!Env.tv && last != null) {
                                Btn("\u21ba", {
                                    touch++
                                    flashBack()
                                }, primary = false)
                                Spacer(Modifier.width(6.dp))
                            }
                            if (!Env.tv && r.chans.size > 1) {
                                Btn("\u25b2", {
                                    touch++
                                    zap(-1)
                                }, primary = false)
                                Spacer(Modifier.width(6.dp))
                            }
                            CtlBtn(Ic.rew, "Back", Modifier) {
                                touch++
                                Shift.step(-1)
                            }
                            Spacer(Modifier.width(8.dp))
                            // ctlFr is the play/pause button, where focus lands from the history
                            // row's Up and from the panel effect's fallback.
                            CtlBtn(
                                if (showPlay) Ic.play else Ic.pause,
                                if (showPlay) "Play" else "Pause",
                                Modifier.focusRequester(ctlFr),
                            ) {
                                touch++
                                togglePause()
                            }
                            Spacer(Modifier.width(8.dp))
                            CtlBtn(Ic.ffw, "Forward", Modifier) {
                                touch++
                                Shift.step(1)
                            }
                            Spacer(Modifier.width(18.dp))
                            Column(Modifier.weight(1f)) {
                                Box(Modifier.fillMaxWidth().height(14.dp), contentAlignment = Alignment.CenterStart) {
                                    Box(
                                        Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp))
                                            .background(Color(0x44FFFFFF))
                                    ) {
                                        // The fill is drawn in the accent gradient at the live
                                        // edge and in the warning colour when behind.
                                        Box(
                                            Modifier.fillMaxWidth(frac).fillMaxHeight().background(
                                                if (atLive) C.grad
                                                else Brush.horizontalGradient(listOf(C.warn, C.warn))
                                            )
                                        )
                                    }
                                    // frac is floored at 0.001 so the box carrying the thumb never
                                    // gets a zero width fraction at the far end of the window.
                                    Box(
                                        Modifier.fillMaxWidth(frac.coerceAtLeast(0.001f)),
                                        contentAlignment = Alignment.CenterEnd,
                                    ) {
                                        Box(
                                            Modifier.size(14.dp).clip(RoundedCornerShape(7.dp))
                                                .background(Color.White)
                                        )
                                    }
                                }
                                Spacer(Modifier.height(4.dp))
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // The left label is the start of the window, the right label
                                    // is now, and the middle shows the state.
                                    Txt(
                                        if (window > 0L) hhmm(now - window) else "", 12.sp, C.muted,
                                        modifier = Modifier.weight(1f),
                                    )
                                    Txt(
                                        (if (paused) "\u23f8 PAUSED   " else "") +
                                            (if (atLive) "Live"
                                            else "\u2212" + fmt(behind * 1000) +
                                                " behind live  \u00b7  playing " + hhmm(now - behind)),
                                        12.sp,
                                        if (atLive && !paused) C.ok else C.warn,
                                        FontWeight.SemiBold,
                                        maxLines = 1,
                                    )
                                    Txt(
                                        hhmm(now), 12.sp, C.muted,
                                        modifier = Modifier.weight(1f), align = TextAlign.End,
                                    )
                                }
                            }
                            Spacer(Modifier.width(18.dp))
                            // Returns to live. The button is tinted violet while behind or paused,
                            // and its dot turns red then, or while it has focus.
                            FocusBox(
                                Modifier,
                                RoundedCornerShape(24.dp),
                                {
                                    touch++
                                    Shift.goLive()
                                },
                                bg = if (atLive && !paused) Color(0x331B1B2E) else C.violet.copy(alpha = 0.35f),
                            ) { focused ->
                                Row(
                                    Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(
                                        Modifier.size(9.dp).clip(RoundedCornerShape(5.dp)).background(
                                            if (focused || !atLive || paused) C.bad else C.ok
                                        )
                                    )
                                    Spacer(Modifier.width(7.dp))
                                    Txt(
                                        "LIVE", 14.sp,
                                        if (focused) Color(0xFF111122) else Color.White,
                                        FontWeight.Bold, maxLines = 1,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // The settings row replaces the recent-channels row; sets chooses which
                        // one is shown.
                        if (sets) {
                            Txt("PLAYER SETTINGS", 11.sp, Color(0xFFD7D9EA), FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            // Focus in the settings row sets setOpen, which the key handler uses
                            // to route Up/Down.
                            Row(
                                Modifier.fillMaxWidth().onFocusChanged {
                                    setOpen = it.hasFocus
                                    if (it.hasFocus) {
                                        pinned = true
                                        touch++
                                    }
                                },
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                val fav = cur != null && Repo.isFav(cur.id)
                                // Recomputed only when the player's tracks change.
                                val audio = remember(Player.tracks) { audioSummary() }
                                SetTile(
                                    Ic.grid, "Multiview", "Watch up to " + Multi.devMax + " at once", true,
                                    Modifier.weight(1f).focusRequester(setFr),
                                ) {
                                    touch++
                                    layPick = true
                                }
                                if (cur != null) {
                                    SetTile(
                                        Ic.star,
                                        if (fav) "Remove Favorite" else "Add to Favorites",
                                        if (fav) "In your Favorites" else "Star this channel",
                                        false,
                                        Modifier.weight(1f),
                                    ) {
                                        touch++
                                        Repo.toggleFavToast(cur)
                                    }
                                }
                                SetTile(Ic.cc, "Audio & Subtitles", audio, false, Modifier.weight(1f)) {
                                    touch++
                                    audioDlg = true
                                }
                                SetTile(
                                    Ic.aspect, "Picture size",
                                    listOf("Fit", "Zoom", "Stretch")[Player.picture.coerceIn(0, 2)],
                                    false, Modifier.weight(1f),
                                ) {
                                    // Cycles Fit → Zoom → Stretch → Fit; from 2 it wraps to 0. The
                                    // choice is saved to the profile and confirmed in a toast.
                                    touch++
                                    Player.picture = (Player.picture + 1) % 3
                                    Profiles.savePicture(Player.picture)
                                    Nav.toast = "Picture size: " + listOf("Fit", "Zoom", "Stretch")[Player.picture]
                                }
                                // Channel reporting takes precedence; the general bug report tile
                                // appears only when that isn't available.
                                if (ChannelReport.available()) {
                                    SetTile(
                                        Ic.bug, "Report channel issue", "Audio, picture, offline\u2026",
                                        false, Modifier.weight(1f),
                                    ) {
                                        touch++
                                        ChannelReport.show(r, cur)
                                    }
                                }
                                else if (BugReport.available()) {
                                    SetTile(
                                        Ic.bug, "Report a problem", "Send it to support",
                                        false, Modifier.weight(1f),
                                    ) {
                                        touch++
                                        BugReport.show("from player: " + r.title + " (live)")
                                    }
                                }
                                SetTile(Ic.gear, "Settings", "Playback & account", false, Modifier.weight(1f)) {
                                    leave(4)
                                }
                            }
                            Spacer(Modifier.height(4.dp))
                            Txt(
                                "\u25b2 back", 11.sp, Color(0xFFB4B8D0),
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            )
                        } else {
                            recent.isEmpty()
                            Txt("RECENTLY VIEWED", 11.sp, Color(0xFFD7D9EA), FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            // Focus in the chip row sets histOpen and pins the chrome, which
                            // routes the Up/Down keys above.
                            LazyRow(
                                Modifier.onFocusChanged {
                                    histOpen = it.hasFocus
                                    if (it.hasFocus) {
                                        pinned = true
                                        touch++
                                    }
                                },
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Guide chip (back to the guide), one chip per recent channel (OK
                                // tunes, hold OK asks to remove), then Clear.
                                item("guide") { PlayerHistChipItem(touchS, menuS, rS)(this) }
                                // Each chip's key and content type come from the recent list, so
                                // chips keep their identity when the list changes.
                                items(
                                    recent.size,
                                    key = PlayerRecentItemsKey(PlayerRecentKey.INSTANCE, recent),
                                    contentType = PlayerRecentItemsType(recent),
                                ) { i ->
                                    HistChipItem(recent, cur, last, chipFr, histFr, touchS, rS, chromeS, pinnedS, rmIdxS, rmAskS)(this, i)
                                }
                                item("clear") { PlayerHistoryList(recent, touchS, fr)(this) }
                            }
                        }
                    }
                    // The TV hint line changes with the row shown; VOD gets its own seek and pause
                    // hint.
                    if (Env.tv && live) {
                        Txt(
                            if (sets) "\u25c0\u25b6 pick  \u00b7  OK choose  \u00b7  \u25b2 back to channels  \u00b7  Back hides"
                            else "\u25b2 time controls  \u00b7  \u25c0\u25b6 pick a channel  \u00b7  OK play  \u00b7  hold OK remove  \u00b7  \u25bc settings  \u00b7  OK OK or Menu = settings",
                            12.sp,
                            Color(0xFFC9CCE0),
                            FontWeight.Medium,
                            Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp),
                        )
                    }
                    if (Env.tv && !live) {
                        Txt(
                            "\u25c0\u25b6 10s  \u00b7  OK pause  \u00b7  double-tap OK or \u25bc menu",
                            12.sp,
                            Color(0xFFC9CCE0),
                            FontWeight.Medium,
                            Modifier.align(Alignment.CenterHorizontally).padding(bottom = 2.dp),
                        )
                    }
                }
            }
        }
        // A non-null rmAsk opens the remove prompt for that channel; focus starts on the keep
        // button.
        val asking = rmAsk
        if (asking != null) {
            val keep = remember { FocusRequester() }
            val arm = rememberOkArm()
            AutoFocus(keep, asking.id)
            // Dismissing keeps rmIdx, so focus returns to the chip's position.
            Modal(PlayerScreenHistoryAction(arm, rmAskS, histRefocusS)::invoke) {
                DlgCard(Modifier.okArm(arm), 400.dp) {
                    PlayerRemoveDialogContent(asking, keep, arm, rmIdxS, rmAskS, histRefocusS)(this)
                }
            }
        }
        if (audioDlg) {
            AudioDialog({ audioDlg = false })
        }
        // Multiview opens only when there is a current channel and a source, either the request's
        // or Repo.xtLive. The chrome is collapsed first.
        if (layPick) {
            LayoutPicker(false, { layPick = false }) { lay ->
                layPick = false
                val chan = cur
                val xt = r.xt ?: Repo.xtLive
                if (chan != null && xt != null) {
                    Diag.add("multiview " + lay.label)
                    chrome = false
                    pinned = false
                    sets = false
                    Multi.enter(lay, chan, xt)
                    mv = true
                }
            }
        }
        if (mv) {
            MultiView { picked ->
                mv = false
                // A picked channel is tuned. When its source matches Repo.xtLive, null keeps the
                // default source. With no pick, the request on screen is started again.
                if (picked != null) {
                    val c = picked.first
                    val xt = picked.second
                    tune(c, if (xt.key == Repo.xtLive?.key) null else xt)
                } else {
                    Player.start(r)
                }
                // Leaving multiview always lifts the 720p cap.
                Player.cap(false)
            }
        }
        // Tuning from the menu closes it first; the other menu actions keep it open, except
        // dismiss.
        if (menu) {
            PlayerMenu(
                r,
                cur,
                last,
                {
                    menu = false
                    tune(it)
                },
                {
                    val chan = cur
                    if (chan != null) Repo.toggleFavToast(chan)
                },
                { leave(it) },
                { menu = false },
                { audioDlg = true },
            )
        }
    }
}
