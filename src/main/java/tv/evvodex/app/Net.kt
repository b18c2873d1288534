/*
 * Builds the shared OkHttp clients and two suspend helpers that run requests on the IO dispatcher:
 * getText returns a raw response body, and panel calls the provider API and returns its JSON
 * object. Clients built here carry a retry interceptor for GET requests answered 502, 503, 504 or
 * 429. Panel calls attach the stored bearer token and turn error statuses, non-JSON bodies, a
 * missing or false "ok" flag and network failures into ApiErr.
 */
package tv.evvodex.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Net {
    // ── HTTP: retry GETs answered with 502/503/504/429, with a growing delay ──
    private val retry503: Interceptor = NetInterceptor()

    @JvmStatic
    fun interceptRetry503(chain: Interceptor.Chain): Response {
        val req = chain.request()
        return if (req.method != "GET") chain.proceed(req) else {
            var attempt = 0
            var resp = chain.proceed(req)
            while ((resp.code == 503 || resp.code == 502 || resp.code == 504 || resp.code == 429) && attempt < 7) {
                // Each rejected response is closed before the next attempt so its connection is
                // released.
                resp.close(); attempt++
                try { Thread.sleep(120L * attempt) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); throw IOException("Cancelled") }
                resp = chain.proceed(req)
            }
            resp
        }
    }

    /**
     * The User-Agent interceptor is added before the retry one, so retried requests carry the
     * header too.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(okhttp3.ConnectionPool(8, 5, TimeUnit.MINUTES))
        .retryOnConnectionFailure(true)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true).followSslRedirects(true)
        .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", "EVVODEX/1.5.8 (Android)").build()) }
        .addInterceptor(retry503)
        .build()
    // bulk downloads: same client but a longer readTimeout
    val bulk: OkHttpClient = http.newBuilder().readTimeout(90, TimeUnit.SECONDS).build()
    // separate client for media streams
    val stream: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(okhttp3.ConnectionPool(4, 5, TimeUnit.MINUTES))
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true).followSslRedirects(true)
        .addInterceptor(retry503).build()
    private val JSON = "application/json".toMediaType()

    /**
     * Headers given here replace same-named ones; a null body yields an empty string, while any
     * non-2xx status throws ApiErr with that code.
     */
    suspend fun getText(url: String, client: OkHttpClient = http, headers: Map<String, String> = emptyMap()): String = withContext(Dispatchers.IO) {
        val b = Request.Builder().url(url)
        headers.forEach { (k, v) -> b.header(k, v) }
        client.newCall(b.build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiErr("HTTP ${r.code}", "http", r.code)
            r.body?.string() ?: ""
        }
    }

    // panel call -> JSON object. throws ApiErr for app-level errors.
    suspend fun panel(path: String, method: String = "GET", body: JSONObject? = null, auth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        if (Cfg.panel.isBlank()) throw ApiErr("This app is not linked to a provider yet.", "no_panel")
        val b = Request.Builder().url("${Cfg.panel}/api/v1/$path")
        if (auth && Store.token.isNotBlank()) b.header("Authorization", "Bearer ${Store.token}")
        if (method == "POST") b.post((body ?: JSONObject()).toString().toRequestBody(JSON))
        else b.get()
        try {
            http.newCall(b.build()).execute().use { r ->
                val code = r.code
                val txt = r.body?.string() ?: ""
                // A body that is not JSON fails even on a 2xx status.
                val json = try { JSONObject(txt) } catch (_: Exception) { throw ApiErr("Server error ($code)", "bad_response", r.code) }
                // A 200 reply of {"ok":false,"error":"x"} still throws ApiErr("x") with the
                // reply's "code" field.
                if (!r.isSuccessful || !json.optBoolean("ok", false)) {
                    val msg = json.str("error").ifBlank { "Request failed ($code)" }
                    throw ApiErr(msg, json.str("code"), r.code, json)
                }
                json
            }
        } catch (e: ApiErr) {
            // ApiErr is caught first so it passes through unchanged; only other IOExceptions
            // become the offline error.
            throw e
        } catch (e: java.io.IOException) {
            // The HTTP status is not kept here, so timeouts and failed connections all look the
            // same to callers.
            throw ApiErr("Can't reach the server. Check your connection.", "offline")
        }
    }
}
