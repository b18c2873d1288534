package tv.evvodex.app

import okhttp3.Request

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern
import java.util.zip.GZIPOutputStream

/**
 * List payloads and EPG caches, stored as gzip files in filesDir/lists. Files left in the old
 * cache/lists dir are moved over the first time the directory is used.
 */
object Disk {
    /**
     * Lazy, so the migration below runs once per process, on first use of the directory.
     */
    private val dir: File by lazy {
        val lists = File(AmpApp.ctx.filesDir, "lists").apply { mkdirs() }
        // One-time adoption of files from the old cache dir.
        runCatching {
            val old = File(AmpApp.ctx.cacheDir, "lists")
            // A name already present in the new dir is kept; an old file that cannot be moved is
            // deleted.
            old.listFiles()?.forEach { f ->
                if (!File(lists, f.name).exists() && !f.renameTo(File(lists, f.name))) f.delete()
            }
            // Only succeeds once the old dir is empty.
            old.delete()
        }
        lists
    }

    /**
     * Any other character becomes "_", so keys such as "a/b" and "a:b" share one file.
     */
    fun file(key: String): File = File(dir, key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json.gz")

    fun cached(key: String): File? = file(key).takeIf { it.exists() && it.length() > 0 }

    fun clearAll() { dir.listFiles()?.forEach { it.delete() } }

    /** Total bytes currently stored in the lists dir. */
    fun size(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    /** Age since last write. */
    fun ageMs(f: File): Long = System.currentTimeMillis() - f.lastModified()

    /** Stream a URL to disk gzipped. Throws [ApiErr] on a non-2xx response; a body that isn't a JSON array is stored as `[]` instead. */
    fun download(url: String, dest: File): File {
        val request = Request.Builder().url(url)
        Net.bulk.newCall(request.build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiErr("HTTP ${r.code}", "http", r.code)
            val body = r.body!!.source().inputStream()
            // Skip leading whitespace / BOM bytes and check that the first real byte opens a JSON array.
            val buf = BufferedInputStream(body, 64 * 1024)
            // The 512-byte mark covers the 500-byte scan below, so reset() stays valid.
            buf.mark(512)
            var ok = false
            for (i in 0 until 500) {
                val c = buf.read()
                if (c < 0) break
                // 0xEF, 0xBB and 0xBF are the UTF-8 byte order mark bytes.
                if (c == ' '.code || c == '\n'.code || c == '\r'.code || c == '\t'.code || c == 0xEF || c == 0xBB || c == 0xBF) continue
                ok = c == '['.code; break
            }
            // Rewinds so the stored file keeps the skipped leading bytes.
            buf.reset()
            // Written to a side file first so an interrupted download leaves the existing dest
            // intact.
            val tmp = File(dest.path + ".tmp")
            GZIPOutputStream(BufferedOutputStream(FileOutputStream(tmp), 64 * 1024), 64 * 1024).use { out ->
                if (ok) buf.copyTo(out, 64 * 1024) else out.write("[]".toByteArray())
            }
            // Move the finished file into place; copy if the rename fails.
            if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
            // With a modification time of 0, ageMs() is far past the sweep limit.
            if (!ok) dest.setLastModified(0) // so the entry counts as stale and the sweep removes it
            return dest
        }
    }

    // ---- EPG ----
    /** Guide file for a given key. */
    fun epgFile(key: String): File = File(dir, "epg_" + key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".bin.gz")

    /** Delete files that haven't been written for 14 days. */
    fun sweep() = runCatching {
        // 14 days is 1,209,600,000 ms.
        dir.listFiles()?.forEach { if (ageMs(it) > 14L * 24 * 60 * 60 * 1000) it.delete() }
    }
}
