package tv.evvodex.app

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Calls made from the page script. WebView runs them off the main thread,
 * so each one posts its work to the main looper.
 */
internal class Bridge(val topic: Topic, val onClose: () -> Unit) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun done(id: String) { main.post(BridgeTask(this, 0)) }

    @JavascriptInterface
    fun tryIt() { main.post(BridgeTask(this, 1)) }

    @JavascriptInterface
    fun close() { main.post(BridgeTask(this, 2)) }
}
