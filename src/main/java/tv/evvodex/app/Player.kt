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

object Player {
    const val REPORT_AFTER = 4

    private var exo: ExoPlayer? = null
    private val currentState = mutableStateOf<PlayReq?>(null)
    var current: PlayReq?
        get() = currentState.value
        set(value) { currentState.value = value }
    private val infoState = mutableStateOf("")
    var info: String
        get() = infoState.value
        set(value) { infoState.value = value }
    private val errorState = mutableStateOf("")
    var error: String
        get() = errorState.value
        set(value) { errorState.value = value }
    private val bufferingState = mutableStateOf(false)
    var buffering: Boolean
        get() = bufferingState.value
        set(value) { bufferingState.value = value }
    private val playingState = mutableStateOf(false)
    var playing: Boolean
        get() = playingState.value
        set(value) { playingState.value = value }
    private val behindState = mutableStateOf(0L)
    var behind: Long
        get() = behindState.value
        set(value) { behindState.value = value }
    private val tracksState = mutableStateOf<Tracks?>(null)
    var tracks: Tracks?
        get() = tracksState.value
        set(value) { tracksState.value = value }
    private val pictureState = mutableStateOf(0)
    var picture: Int
        get() = pictureState.value
        set(value) { pictureState.value = value }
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
    var rounds: Int
        get() = roundsState.value
        set(value) { roundsState.value = value }

    private var listener: Media3Player.Listener? = null
    private var tries = 0
    private const val MAX_TRIES = 5
    private var pending: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    // After a stream has been steady for a while, treat recent trouble as over and reset the
    // retry budget.
    private val resetTries = Runnable { tries = 0; rounds = 0 }

    fun capVideo(player: ExoPlayer, w: Int, h: Int) {
        runCatching {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setMaxVideoSize(w, h).build()
        }
    }

    // Build a label like "1080p · HEVC · AAC 5.1" from the selected video and audio tracks.
    internal fun describe(tracks: Tracks): String {
        val video = tracks.groups.firstOrNull { it.type == Media3C.TRACK_TYPE_VIDEO && it.isSelected }?.getTrackFormat(0)
        val audio = tracks.groups.firstOrNull { it.type == Media3C.TRACK_TYPE_AUDIO && it.isSelected }?.getTrackFormat(0)
        val parts = mutableListOf<String>()
        video?.let { f ->
            parts += when {
                // Heights map like this: 2160 gives 4K, 1080 gives 1080p, 720 gives 720p, 576
                // gives "576p", and 0 gives an empty part.
                f.height >= 2000 -> "4K"
                f.height >= 1000 -> "1080p"
                f.height >= 700 -> "720p"
                f.height > 0 -> f.height.toString() + "p"
                else -> ""
            }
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
            // Channel counts of 2 or fewer add nothing. 6 becomes 5.1, 8 becomes 7.1, and any
            // other count above 2 shows as "Nch", for example "3ch".
            val chs = if (ch > 2) " " + (if (ch == 6) "5.1" else if (ch == 8) "7.1" else "${ch}ch") else ""
            parts += codec + chs
        }
        // Blank parts are dropped, so an unknown codec in stereo adds nothing to the label.
        return parts.filter { it.isNotBlank() }.joinToString(" \u00b7 ")
    }

    fun build(forMulti: Boolean): ExoPlayer {
        val ctx = AmpApp.ctx
        val renderers = DefaultRenderersFactory(ctx)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            .setEnableDecoderFallback(true)
        // Tighter buffers for multiview and on TV.
        val loadBuilder = DefaultLoadControl.Builder().also {
            // The arguments are min buffer, max buffer, buffer for playback, and buffer for
            // playback after rebuffer, all in ms.
            if (forMulti) it.setBufferDurationsMs(8000, 20000, 1500, 3000)
            else it.setBufferDurationsMs(15000, 40000, 2500, 5000)
            // Target bytes: multiview uses 5 MiB on TV and 8 MiB otherwise. A single stream uses
            // 24 MiB on TV and 40 MiB otherwise.
            it.setTargetBufferBytes(
                if (forMulti) (if (Env.tv) 5*1024*1024 else 8*1024*1024)
                else if (Env.tv) 24*1024*1024 else 40*1024*1024)
        }
        // Single-stream play tees the loaded bytes into Dvr's sink; multiview keeps the plain
        // network source.
        val http = OkHttpDataSource.Factory(Net.stream)
            .setUserAgent("EVVODEX/1.5.8 (Android; Media3)")
        val upstream = DefaultDataSource.Factory(ctx, http)
        // Every data source created gets its own tee onto a fresh Dvr.sink().
        val factory: DataSource.Factory = if (forMulti) upstream else DataSource.Factory {
            TeeDataSource(upstream.createDataSource(), Dvr.sink())
        }
        val adaptive = DefaultMediaSourceFactory(factory, DefaultExtractorsFactory())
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
        if (exo == null) exo = build(forMulti = false)
        // The shared single player is built lazily and never with the multiview settings.
        return exo!!
    }

    // Cap the video to 720p, or lift the cap.
    fun cap(force: Boolean) {
        // Int.MAX_VALUE for both sides lifts the cap.
        exo?.let { if (force) capVideo(it, 1280, 720) else capVideo(it, Int.MAX_VALUE, Int.MAX_VALUE) }
    }

    // Live streams go through Shift (time-shift); VOD seeks and pauses the player directly.
    fun handleKey(keyCode: Int): Boolean {
        val ex = exo ?: return false
        when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> Shift.togglePause()
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                val req = current
                // VOD rewinds 10 s, clamped at 0. Live, or no current request, goes through Shift.
                if (req != null && !req.live) ex.seekTo((ex.currentPosition - 10000).coerceAtLeast(0L))
                else Shift.seekBy(-600L)
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                val req = current
                if (req != null && !req.live) ex.seekTo(ex.currentPosition + 30000)
                else Shift.seekBy(600L)
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                val req = current
                // On live, play and pause only toggle when the state differs: pausedAt > 0 means
                // paused.
                if (req == null || !req.live) ex.playWhenReady = true
                else if (pausedAt > 0L) Shift.togglePause()
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                val req = current
                if (req == null || !req.live) ex.playWhenReady = false
                else if (pausedAt == 0L) Shift.togglePause()
            }
            else -> return false
        }
        return true
    }

    fun release() {
        Dvr.onPlayerStop()
        cancelPending()
        retryMsg = ""
        // savePos() needs both exo and current, so it must run before they are cleared.
        savePos()
        exo?.release()
        exo = null
        listener = null
        current = null
    }

    fun stop() {
        Dvr.onPlayerStop()
        cancelPending()
        Shift.cancel()
        pausedAt = 0L
        behind = 0L
        retryMsg = ""
        // Saved before clearMediaItems(), which would lose the position and duration.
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

    /**
     * Unlike stop(), this keeps current, tracks, pausedAt and behind.
     */
    fun suspendForMulti() {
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
        // A duration that is unknown or not positive skips saving.
        if (!req.live && req.posKey.isNotBlank() && ex.duration > 0) {
            val pos = ex.currentPosition
            // A position within the last 20 s saves 0. With a duration of 3_600_000 ms, position
            // 3_590_000 is past 3_580_000 and saves 0.
            Store.setPos(req.posKey, if (pos > ex.duration - 20_000) 0L else pos)
        }
    }

    fun duck(on: Boolean) {
        runCatching {
            exo?.volume = if (on) 0f else 1f
        }
    }

    // Start or switch the single player. A retry keeps the current round count.
    fun start(req: PlayReq, pos: Long = 0L, retry: Boolean = false) {
        // A retry keeps the round count so repeated failures keep escalating. A fresh start clears
        // it.
        if (!retry) rounds = 0
        Dvr.onPlay(req)
        cancelPending()
        tries = 0
        retryMsg = ""
        Shift.cancel()
        pausedAt = 0L
        // Only a live-edge start clears the lag. A catch-up start keeps it.
        if (req.shift == 0L) behind = 0L
        Diag.add((if (req.live) "play live " else "play vod ") + req.title.take(40) + (if (req.shift != 0L) " (catch-up)" else ""))
        current = req
        error = ""
        urlIdx = 0
        val player = get()
        cap(Env.tv && Nav.play == null)
        // Audio and subtitle language from the profile, else the global caption setting.
        runCatching {
            val p = Profiles.cur
            val up = Profiles.applies("prefs")
            // The profile's subtitle language wins unless it is "off". Otherwise the global
            // caption language is used when captions are on.
            val subRaw = if (up && p.su != "off") p.su else if (Store.ccOn) Store.ccLang else ""
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverrides()
                .setTrackTypeDisabled(Media3C.TRACK_TYPE_TEXT, !Store.ccOn && (!up || p.su == "off" || p.su.isBlank()))
                .setPreferredAudioLanguage(if (up && p.au.isNotBlank()) p.au else null)
                .setPreferredTextLanguage(subRaw.ifBlank { null })
                .build()
        }
        // The listeners are attached once per player. release() clears the listener so a rebuilt
        // player gets new ones.
        if (listener == null) {
            listener = object : Media3Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playing = isPlaying
                    // Keep the retry budget until the stream has played steadily for a while.
                    mainHandler.removeCallbacks(resetTries)
                    if (isPlaying) {
                        retryMsg = ""
                        // After 15 s of uninterrupted play, tries and rounds both go back to 0.
                        mainHandler.postDelayed(resetTries, 15000)
                    }
                }
                override fun onTracksChanged(tracks: Tracks) {
                    info = describe(tracks)
                    this@Player.tracks = tracks
                }
                override fun onPlaybackStateChanged(state: Int) {
                    // Buffering stays on during a reconnect message even when the player reports
                    // another state.
                    buffering = (state == Media3Player.STATE_BUFFERING) || (retryMsg.isNotEmpty())
                    if (state == Media3Player.STATE_READY) error = ""
                    // A live stream should never end: reconnect, or go back to live from catch-up.
                    if (state == Media3Player.STATE_ENDED && current?.live == true) {
                        // At the live edge (shift 0) an end is treated as a failure and
                        // reconnects. In catch-up it returns to live.
                        runCatching { if (current?.shift == 0L) next(null) else Shift.goLive() }
                    }
                }
                override fun onPlayerError(e: PlaybackException) {
                    // A failure in the recovery itself still ends in a visible error.
                    runCatching { next(e) }.onFailure {
                        retryMsg = ""; buffering = false
                        error = "This stream isn't available right now."
                    }
                }
            }.also { player.addListener(it) }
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
            evictedEpoch = Vpn.epoch
            Thread {
                runCatching {
                    Net.stream.connectionPool.evictAll()
                    Net.http.connectionPool.evictAll()
                }
                // Skip the load if another start() replaced this request while the pools were
                // being evicted.
                mainHandler.post { if (current === req) load(pos) }
            }.start()
        } else {
            load(pos)
        }
        guard(req, 1)
    }

    // The network changed mid-stream: drop the stale connections and reopen the stream.
    fun restart() {
        // Marks this epoch as handled so the next start() doesn't evict again.
        evictedEpoch = Vpn.epoch
        dropStaleConnections()
        restartRound(1)
    }

    // Network epoch whose connections were last dropped.
    private var evictedEpoch = 0

    fun dropStaleConnections() {
        Thread {
            runCatching {
                Net.stream.connectionPool.evictAll()
                Net.http.connectionPool.evictAll()
            }
        }.start()
    }

    /**
     * This also cancels the pending budget reset, so a restart can't have its tries cleared by an
     * older schedule.
     */
    private fun cancelPending() {
        pending?.let { mainHandler.removeCallbacks(it) }
        pending = null
        mainHandler.removeCallbacks(resetTries)
    }

    // Shortly after a network change, check the stream 7s in and reopen it if it hung.
    private fun guard(req: PlayReq, round: Int) {
        // At most three guard rounds, and only within three minutes of a route change.
        if (!recentRouteChange() || round > 3) return
        mainHandler.postDelayed({
            // Reopens only when this request is still current, nothing is playing and no error is
            // shown.
            if (current === req && (!playing || error.isNotEmpty()) && error.isEmpty()) {
                if (!req.live) {
                    val ex = exo
                    if (ex == null || !ex.isPlaying) return@postDelayed
                }
                Diag.add("stream hung after network change - reopening ($round)")
                var pos = 0L
                if (!req.live || req.shift != 0L) {
                    exo?.let { pos = it.currentPosition }
                }
                dropStaleConnections()
                runCatching { exo?.stop() }
                // The 700 ms gap after stop() gives the background eviction time to run before the
                // reload.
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
        // A paused or idle VOD is left alone; its position is reopened only while it plays.
        if (!req.live && !ex.isPlaying) return
        val pos = if (req.live && req.shift == 0L) 0L else ex.currentPosition
        if (req.live && req.shift == 0L) behind = 0L
        cancelPending()
        tries = 0
        error = ""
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
        mainHandler.postDelayed(pending!!, 900)
        // Still not playing after the reopen: try another round.
        if (round < 3) mainHandler.postDelayed({
            if (current === req && (!playing || error.isNotEmpty())) restartRound(round + 1)
        }, 8000)
    }

    fun retry(req: PlayReq) = start(req, retry = true)

    // Index of the url being tried in the current request's list.
    private var urlIdx = 0

    private fun load(pos: Long) {
        val req = current ?: return
        try {
            val player = get()
            // The index is clamped to the last url. An empty list still fails here and ends in the
            // catch below.
            player.setMediaItem(MediaItem.fromUri(req.urls[urlIdx.coerceAtMost(req.urls.lastIndex)]), pos)
            player.prepare()
            player.playWhenReady = true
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
        // A null exception (a live stream that ended) becomes code 0. It counts as a normal
        // reconnect, not a decode failure.
        val code = e?.errorCode ?: 0
        Diag.add("stream problem code $code try $tries")
        // A decoder failure is not fixed by another url or a reconnect.
        val decode = code == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
        // A live stream at the edge reopens at 0. VOD and catch-up keep the current position so
        // playback resumes where it broke.
        val pos = if (!req.live || req.shift != 0L) exo?.currentPosition ?: 0L else 0L
        if (req.live && req.shift == 0L) behind = 0L
        // Alternate urls are tried before any reconnect. A decoder failure skips them because
        // another source won't change the decoder.
        if (!decode && urlIdx < req.urls.lastIndex) {
            urlIdx++
            load(pos)
            return
        }
        // Catch-up gives up and returns to live after a decode failure or once two reconnect tries
        // have failed, instead of spending the whole budget.
        if (req.shift != 0L && (decode || tries >= 2)) {
            Nav.toast = "Catch-up isn't available for that moment, back to live"
            Shift.goLive()
            return
        }
        if (!decode && tries < MAX_TRIES) {
            tries++
            retryMsg = "Reconnecting… $tries/$MAX_TRIES"
            buffering = true
            cancelPending()
            exo?.stop()
            pending = Runnable {
                pending = null
                if (current === req) {
                    // Each reconnect starts again from the first url, so the alternate urls are
                    // walked again on the next failure.
                    urlIdx = 0
                    load(pos)
                }
            }
            // The reconnect delay grows with each try: tries*600 + 1200 ms, so 1800 ms for try 1
            // and 4200 ms for try 5.
            mainHandler.postDelayed(pending!!, tries * 600L + 1200L)
            return
        }
        retryMsg = ""
        buffering = false
        // Counts the escalation rounds that ended with the retry budget spent. It is reset by a
        // fresh start() or by 15 s of steady play.
        rounds++
        error = when (code) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Can't reach the stream. Check your connection."
            else -> if (decode) "This device can't decode this stream." else "This stream isn't available right now."
        }
    }
}
