package tv.evvodex.app

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Runs MainActivity in Robolectric for the tests and the host: starts it (as a TV or a phone),
 * lets the main looper and the network settle, reads the texts of every window (dialogs too),
 * clicks and types through the semantics tree, sends keys to the top window and draws the screen.
 */
class Driver private constructor(val ctl: ActivityController<MainActivity>) {
    val activity: MainActivity get() = ctl.get()

    companion object {
        /**
         * Compose's main-thread dispatcher outlives a test, but the looper drops what it had posted:
         * clear its "already posted" marks and post again, or nothing it queues ever runs. Call before
         * a screen's content is set (start does).
         */
        fun freshUi() {
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
                AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(ui, false)
            ui.dispatch(EmptyCoroutineContext, Runnable {})
        }

        /** Starts MainActivity; [panel] replaces the config.json's panel (the stand-in on a free port in tests). */
        fun start(tv: Boolean = false, panel: String? = StandIn.base): Driver {
            val app = RuntimeEnvironment.getApplication()
            if (tv) {
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEVISION, true)
            }
            freshUi()
            // Frames wait for the clock that settle moves on: else the vsync moves the clock itself and an
            // endless animation (a marquee) keeps the looper's idling busy for good.
            ShadowChoreographer.setPaused(true)
            val ctl = launch(MainActivity::class.java).create()
            if (panel != null) Cfg.panel = panel
            ctl.start().resume().visible()
            return Driver(ctl)
        }
    }

    /** Runs posted work and frames for [ms] of the main clock, giving background threads time to answer. */
    fun settle(ms: Long = 500) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
            left -= 16
        }
    }

    /** Settles until [cond] holds (true) or about [ms] of real time went by (false). */
    fun until(ms: Long = 15_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (cond()) return true
            settle(48)
        }
        return cond()
    }

    /** Waits for [text] on screen and fails with what is shown when it does not come. */
    fun see(text: String, ms: Long = 15_000) {
        if (!until(ms) { shows(text) }) throw AssertionError("\"$text\" not on screen; shown: ${texts()}")
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    /** The window roots, bottom first (the activity, then dialogs). */
    fun roots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val g = wmg.getMethod("getInstance").invoke(null)
        val f = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (f.get(g) as List<View>).toList().filter { it.isAttachedToWindow && it.visibility == View.VISIBLE && (it === activity.window.decorView || mine(it.context)) }
    }

    // Windows of earlier tests' activities stay in the window manager: keep this activity's.
    private fun mine(c: Context): Boolean = c === activity || (c is ContextWrapper && c.baseContext != null && mine(c.baseContext))

    private fun composeRoots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** All merged semantics nodes, top window first, measured first as Ui.kt's nodes are. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> = roots().reversed().flatMap { composeRoots(it) }.flatMap { r ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        r.measureAndLayoutForTest()
        walk(r.semanticsOwner.rootSemanticsNode)
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.EditableText)?.text?.let { listOf(it) } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text on screen, top window first. */
    fun texts(): List<String> = nodes().flatMap { it.words() }.filter { it.isNotBlank() }

    /** The texts of the focused element, or null when nothing has focus. */
    fun focused(): List<String>? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }?.let { n ->
        fun all(x: SemanticsNode): List<String> = x.words() + x.children.flatMap { all(it) }
        all(n)
    }

    /** Clicks the first clickable whose texts contain [label]; [long] presses it long. */
    fun click(label: String, long: Boolean = false) {
        val act = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val n = nodes().firstOrNull { n -> n.config.getOrNull(act) != null && n.words().any { it.contains(label) } }
            ?: throw AssertionError("nothing to click named \"$label\"; shown: ${texts()}")
        n.config[act].action?.invoke()
        settle(200)
    }

    /** Sets the text of the field labelled [label]. */
    fun type(label: String, text: String) {
        val n = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && label in it.words() }
            ?: throw AssertionError("no field \"$label\"; shown: ${texts()}")
        n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle(100)
    }

    /** Types into the focused field (else the first one), after what it holds; a password field is replaced. */
    fun typeFocused(text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val n = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: throw AssertionError("no field to type in; shown: ${texts()}")
        // A password field shows dots, not what it holds.
        val had = if (SemanticsProperties.Password in n.config) "" else n.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(had + text))
        settle(100)
    }

    /** Presses [code] on the top window; [held] sends a repeat as a held key does. */
    fun key(code: Int, held: Boolean = false) {
        val top = roots().last()
        val dir = mapOf(KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN, KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
        // A key press leaves touch mode, as Android's view root does before it delivers the key, and on a
        // device for the windows still to come too (a dialog opened after it takes the focus).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        if (top.isInTouchMode) runCatching {
            val vri = View::class.java.getMethod("getViewRootImpl").invoke(top)
            vri.javaClass.declaredMethods.first { it.name == "ensureTouchMode" }.apply { isAccessible = true }.invoke(vri, false)
        }
        // With nothing focused, the window's first D-pad press gives focus in its direction (as Android's view root does).
        if (dir != null && top.findFocus() == null) {
            (composeRoots(top).firstOrNull() as? View)?.requestFocus(dir)
            settle(200)
            return
        }
        val t = SystemClock.uptimeMillis()
        val src = if (dir != null || code == KeyEvent.KEYCODE_DPAD_CENTER) InputDevice.SOURCE_DPAD else InputDevice.SOURCE_KEYBOARD
        fun ev(at: Long, action: Int, repeat: Int) = KeyEvent(t, at, action, code, repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, src)
        top.dispatchKeyEvent(ev(t, KeyEvent.ACTION_DOWN, 0))
        if (held) top.dispatchKeyEvent(ev(t + 500, KeyEvent.ACTION_DOWN, 1))
        settle(50)
        top.dispatchKeyEvent(ev(SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, 0))
        settle(200)
    }

    /** Draws the windows, bottom first, into a PNG. */
    fun capture(file: File) {
        val base = roots().first()
        val bmp = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        for (r in roots()) {
            val at = IntArray(2).also { r.getLocationOnScreen(it) }
            c.save(); c.translate(at[0].toFloat(), at[1].toFloat()); r.draw(c); c.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
