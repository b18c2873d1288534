package tv.evvodex.app

import android.os.Handler
import android.os.Looper
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.OutputStream

/**
 * Recording to disk: the player tees every byte it loads into [sink]; while a recording runs,
 * the bytes of the recorded stream go to its file. Starting a recording (menu Record), storage
 * choice and the recordings list are the rest of the recorder (see RecordingsPage).
 */
object Dvr {
    /** The stream being recorded and the file its bytes are written to. */
    private class Take(val req: PlayReq, val out: OutputStream)

    @Volatile private var take: Take? = null
    private val main = Handler(Looper.getMainLooper())

    /** A fresh sink for one data source of the player. */
    fun sink(): DataSink = object : DataSink {
        private var on = false

        override fun open(dataSpec: DataSpec) {
            // HLS playlists pass through the same sources; only media bytes are recorded.
            on = !(dataSpec.uri.path ?: "").endsWith(".m3u8", true)
        }

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            val t = take ?: return
            if (!on) return
            try {
                synchronized(t) { t.out.write(buffer, offset, length) }
            } catch (_: IOException) {
                // A full or removed drive ends the recording.
                main.post { if (take === t) stop() }
            }
        }

        override fun close() {
            on = false
        }
    }

    /** Playing another stream ends the recording; a retry of the same stream keeps it. */
    fun onPlay(req: PlayReq) {
        val t = take ?: return
        if (t.req.urls != req.urls && t.req.liveUrls.ifEmpty { t.req.urls } != req.urls) stop()
    }

    fun onPlayerStop() {
        stop()
    }

    /** Ends the recording and closes its file. */
    fun stop() {
        val t = take ?: return
        take = null
        synchronized(t) { runCatching { t.out.close() } }
    }
}
