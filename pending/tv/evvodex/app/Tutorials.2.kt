package tv.evvodex.app

import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Alignment as _unused
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun LessonDialog(t: Topic, lessonJson: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val fr = remember { FocusRequester() }
    // The bridge is created only once inside remember, so it reads onClose through this holder to
    // always call the latest callback.
    val closeCb by rememberUpdatedState(onClose)
    val web = remember {
        WebView(context).apply {
            setBackgroundColor(0xFF0B0B14.toInt())
            // The WebView never takes focus, so the focusable Box around it keeps receiving the
            // remote's key events.
            isFocusable = false
            isFocusableInTouchMode = false
            settings.javaScriptEnabled = true
            // Lets the lesson's voice start playing without a tap first.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.domStorageEnabled = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addJavascriptInterface(Bridge(t) { closeCb() }, "AmpHost")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    val cfg = JSONObject()
                        .put("device", if (Env.tv) "tv" else "ph")
                        .put("app", Cfg.name)
                        .put("voice", true)
                        .put("data", Tutorials.liveData())
                        .put("accent", "#%06X".format(Cfg.accent and 0xFFFFFF))
                        .put("tryInfo",
                            if (t.tryLabel.isNotBlank()) JSONObject().put("label", t.tryLabel)
                            else JSONObject())
                    // start only runs once the page has finished loading. Both arguments are
                    // passed as quoted JS string literals, so the lesson JSON arrives as text
                    // rather than being evaluated as code.
                    view.evaluateJavascript("start(" + js(lessonJson) + "," + js(cfg.toString()) + ");", null)
                }

                // Every request the page makes goes through Tutorials.intercept first. A null
                // result lets the WebView fetch it normally.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    Tutorials.intercept(request)

                // The lesson page never navigates away.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            }
            // The .invalid domain never resolves in DNS, so this page loads only if
            // Tutorials.intercept answers for it.
            loadUrl("https://amp-tutorials.invalid/player.html")
        }
    }
    // Other playback is ducked for as long as the dialog is shown and restored when it leaves
    // composition.
    DisposableEffect(Unit) {
        Player.duck(true)
        onDispose {
            Player.duck(false)
            // Teardown runs inside runCatching so a failing WebView call cannot break disposal.
            // The order is: let the page unmount, blank it, then destroy it.
            runCatching {
                // The JS try/catch keeps this quiet if the page never defined Tut.
                web.evaluateJavascript("try{Tut.unmount()}catch(e){}", null)
                web.loadUrl("about:blank")
                web.destroy()
            }
        }
    }
    AutoFocus(fr)
    Modal(onClose, false) {
        Box(
            Modifier.fillMaxSize()
                .background(Color(0xFF0B0B14), RectangleShape)
                .focusRequester(fr)
                .focusable()
                .onPreviewKeyEvent { e ->
                    // Remote and media keys drive the lesson's step navigation.
                    val dir = when (e.nativeKeyEvent.keyCode) {
                        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                        KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> "ok"
                        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                        KeyEvent.KEYCODE_MEDIA_REWIND -> "left"
                        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_NEXT,
                        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "right"
                        else -> null
                    }
                    if (dir != null) {
                        // Only the first KeyDown of a press moves a step. KeyUp and auto-repeat
                        // events are still consumed below, so a held key neither skips several
                        // steps nor moves focus out of the dialog.
                        if (e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount == 0) {
                            // dir is always one of "ok", "left" or "right".
                            web.evaluateJavascript("Tut.key('$dir')", null)
                        }
                        true
                    } else {
                        false
                    }
                }
        ) {
            AndroidView({ web }, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun TopicRow(t: Topic, loading: Boolean, onClick: () -> Unit) {
    val st = Tutorials.status(t)
    val col = tint(t.color)
    FocusBox(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), onClick) { focused ->
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(col.copy(alpha = 0.16f), RectangleShape)
                    .border(1.dp, col.copy(alpha = 0.45f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                Txt(t.glyph, 20.sp, col, FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Txt(t.title, 14.sp, if (focused) Color(0xFF111122) else C.text, FontWeight.SemiBold, maxLines = 1)
                if (t.sub.isNotBlank()) {
                    Txt(t.sub, 11.sp, if (focused) Color(0xFF444466) else C.muted, maxLines = 2, lineHeight = 15.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                Txt(if (loading) "Loading\u2026" else mmss(t.secs), 11.sp,
                    if (focused) Color(0xFF444466) else C.muted, FontWeight.Medium, maxLines = 1)
                // Status 1 means done and 2 means updated. Any other value shows no badge.
                when (st) {
                    1 -> Txt("\u2713 Done", 11.sp, C.ok, FontWeight.SemiBold, maxLines = 1)
                    2 -> Txt("\u25cf Updated", 11.sp, C.warn, FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    }
}

@Composable
fun TutorialsPage() {
    val scope = rememberCoroutineScope()
    var playing by remember { mutableStateOf<Pair<Topic, String>?>(null) }
    var busy by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { Tutorials.load() }
    val total = Tutorials.topics.size
    val done = Tutorials.doneCount()
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(C.panel, shape)
            .border(1.dp, C.line, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Txt("Short, voiced lessons that show you how " + Cfg.name + " works.", 13.sp, C.text,
            FontWeight.Medium, lineHeight = 19.sp)
        Spacer(Modifier.height(4.dp))
        Txt(
            if (Env.tv) "Pick one and press OK. Use \u25c0 \u25b6 on the remote to jump between steps."
            else "Tap a lesson to start. Each one takes about a minute.",
            12.sp, C.muted, lineHeight = 17.sp
        )
        if (total > 0) {
            Spacer(Modifier.height(10.dp))
            // Progress bar of completed lessons.
            Box(
                Modifier.fillMaxWidth().height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0x22FFFFFF), RectangleShape)
            ) {
                Box(
                    Modifier.fillMaxWidth(done.toFloat() / total).fillMaxHeight()
                        .clip(RoundedCornerShape(3.dp))
                        .background(C.grad)
                )
            }
            Spacer(Modifier.height(5.dp))
            Txt("$done of $total completed", 11.sp, C.muted)
        }
    }
    Spacer(Modifier.height(12.dp))
    if (!Tutorials.loaded) {
        Txt("Loading lessons\u2026", 13.sp, C.muted)
        return
    }
    if (Tutorials.topics.isEmpty()) {
        Txt(
            if (Tutorials.offline) "Can't reach the server. Connect to the internet and open this page again."
            else "There are no lessons to show right now.",
            13.sp, C.muted, lineHeight = 19.sp
        )
        Spacer(Modifier.height(10.dp))
        Btn("Try again", {
            scope.launch {
                // Resetting loaded makes the page show the loading text again while the retry
                // runs.
                Tutorials.loaded = false
                Tutorials.load()
            }
        }, primary = false)
        return
    }
    if (Tutorials.offline) {
        Txt("Offline \u2014 showing the lessons saved on this device.", 11.sp, C.warn)
        Spacer(Modifier.height(8.dp))
    }
    // With no categories, a single untitled group with an empty key matches every topic. Untitled
    // groups get no header.
    val cats = Tutorials.cats.ifEmpty { listOf("" to "") }
    val openMap = remember { mutableStateMapOf<String, Boolean>() }
    var first = true
    for ((key, name) in cats) {
        val list = Tutorials.topics.filter { key.isEmpty() || it.cat == key }
        if (list.isEmpty()) continue
        // Untitled groups are always open; otherwise the first group and any
        // group with updated lessons start open until toggled.
        val isOpen = if (name.isNotBlank()) {
            // Once a group is toggled, the stored value in openMap overrides these defaults.
            openMap[key] ?: if (first) true else list.any { Tutorials.status(it) == 2 }
        } else true
        if (name.isNotBlank()) {
            val dn = list.count { Tutorials.status(it) == 1 }
            // Keyed on isOpen so the lambda always flips the state currently shown.
            val toggle = remember(key, isOpen) { { openMap[key] = !isOpen } }
            FocusBox(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), toggle) { focused ->
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Txt(name, 14.sp, if (focused) Color(0xFF111122) else C.text, FontWeight.Bold,
                        modifier = Modifier.weight(1f), maxLines = 1)
                    Txt(
                        if (dn == list.size) "\u2713 All done" else "$dn / ${list.size}",
                        11.sp,
                        if (dn == list.size) C.ok else if (focused) Color(0xFF444466) else C.muted,
                        FontWeight.Medium, maxLines = 1
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon2(if (isOpen) Ic.up else Ic.down, if (focused) Color(0xFF111122) else C.muted, 20.dp)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        if (isOpen) {
            Column(Modifier.padding(start = if (name.isBlank()) 0.dp else 8.dp)) {
                for (t in list) {
                    TopicRow(t, busy == t.id, {
                        // Only one lesson prepares at a time. Taps on any row are ignored while
                        // busy is set.
                        if (busy != null) return@TopicRow
                        busy = t.id
                        scope.launch {
                            val json = Tutorials.prepare(t)
                            // busy is cleared before checking the result, so a failed prepare also
                            // frees the rows.
                            busy = null
                            if (json == null) {
                                Nav.toast = "Connect to the internet to open this lesson for the first time."
                            } else {
                                playing = t to json
                            }
                        }
                    })
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // This is reached only after a group that has topics, because empty groups continue
        // earlier. So "first" means the first non-empty group.
        first = false
    }
    Spacer(Modifier.height(6.dp))
    Btn("Show the welcome message again", { Welcome.reopen() }, primary = false)
    playing?.let { (t, json) ->
        LessonDialog(t, json, remember { { playing = null } })
    }
}

// Quotes a string as a JS literal, also escaping the line separators JSON allows.
private fun js(s: String): String =
    JSONObject.quote(s).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

/**
 * Values under a minute show as seconds, otherwise as m:ss. For example, 45 gives "45s" and 125
 * gives "2:05".
 */
private fun mmss(secs: Int): String =
    if (secs < 60) "${secs}s" else "${secs / 60}:" + "%02d".format(secs % 60)

/**
 * Unknown colour names fall back to violet.
 */
private fun tint(name: String): Color = when (name) {
    "ok" -> C.ok
    "bad" -> C.bad
    "cyan" -> C.cyan
    "warn" -> C.warn
    else -> C.violet
}
