package tv.evvodex.app

import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.GZIPInputStream

// Streaming JSON-array reader: one object at a time, populating only the
// given keys into a REUSED map (so peak RAM ≈ one object, not the whole
// file as a DOM tree). Each object ends with each(fields) synchronously;
// the map is cleared between objects, so callers that retain the row
// MUST copy it.
internal object JList {
    fun read(f: File, keys: Set<String>, each: (HashMap<String, String>) -> Unit) {
        // The file must be gzip-compressed; closing the reader closes the whole stream chain.
        GZIPInputStream(
            BufferedInputStream(FileInputStream(f), 64 * 1024), 64 * 1024
        ).reader().use { br ->
                val r = JsonReader(br)
                r.isLenient = true
                // A top level that is not an array produces no callbacks and no error.
                if (r.peek() != JsonToken.BEGIN_ARRAY) return
                r.beginArray()
                // Reused across objects (one map per load, not one per row).
                val f = HashMap<String, String>(16)
                while (r.hasNext()) {
                    if (r.peek() != JsonToken.BEGIN_OBJECT) {
                        r.skipValue(); continue
                    }
                    r.beginObject()
                    // Cleared for each object so keys from the previous row never carry into this
                    // one.
                    f.clear()
                    while (r.hasNext()) {
                        // A key repeated within one object overwrites its earlier value.
                        val n = r.nextName()
                        if (n !in keys) {
                            r.skipValue(); continue
                        }
                        when (r.peek()) {
                            // Numbers are kept as their source text, so no precision is lost.
                            JsonToken.STRING, JsonToken.NUMBER -> f[n] = r.nextString()
                            JsonToken.BOOLEAN -> f[n] = r.nextBoolean().toString()
                            // A null value leaves the key absent.
                            JsonToken.NULL -> r.nextNull()
                            JsonToken.BEGIN_ARRAY -> {
                                // Arrays: keep the first string element.
                                r.beginArray()
                                // Only the first string is kept. An array with no strings leaves
                                // the key absent.
                                var seen = false
                                while (r.hasNext()) {
                                    if (!seen && r.peek() == JsonToken.STRING) {
                                        f[n] = r.nextString()
                                        seen = true
                                    } else {
                                        r.skipValue()
                                    }
                                }
                                r.endArray()
                            }
                            else -> r.skipValue()
                        }
                    }
                    r.endObject()
                    // each must finish with the map before the next object clears it.
                    each(f)
                }
            }
    }
}
