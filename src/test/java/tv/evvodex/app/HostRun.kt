package tv.evvodex.app

import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the app's host for a look at it (README, "Run it"). Its name is outside surefire's
 * test patterns, so `mvn test` never runs it; run it by name:
 *
 *     mvn -o -q test -Dtest=HostRun -Dhost.tv=true -Dhost.steps='text:DEMO1234,ENTER,DOWN'
 *
 * It starts MainActivity as a TV (television configuration, leanback feature) or a phone, with the
 * test config.json (its panel is the stand-in on 127.0.0.1:8099; -Dhost.panel=URL names another),
 * waits until the screen settles, writes it to host.out (target/host) as a PNG and prints its
 * texts, then runs the steps one by one and does the same after each. A step is a key name
 * (UP, DOWN, LEFT, RIGHT, CENTER for the D-pad; ENTER, BACK, MENU, ... as in KeyEvent.KEYCODE_*), a key name
 * with "+hold" for a held key (BACK+hold), text:WORDS typed into the focused field (a password
 * field's text is replaced), click:LABEL to tap the first clickable that shows LABEL, or
 * long:LABEL to press it long.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
    @Test fun run() {
        val tv = System.getProperty("host.tv").toBoolean()
        val out = File(System.getProperty("host.out") ?: "target/host").apply { mkdirs() }
        val steps = System.getProperty("host.steps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        RuntimeEnvironment.setQualifiers(if (tv) "+w960dp-h540dp-land-television-xhdpi" else "+w360dp-h740dp-port-xhdpi")
        val d = Driver.start(tv, System.getProperty("host.panel"))
        show(d, out, 0, "start")
        steps.forEachIndexed { i, step ->
            when {
                step.startsWith("text:") -> d.typeFocused(step.removePrefix("text:"))
                step.startsWith("click:") -> d.click(step.removePrefix("click:"))
                step.startsWith("long:") -> d.click(step.removePrefix("long:"), long = true)
                else -> {
                    val name = step.removeSuffix("+hold").uppercase()
                    val code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_$name").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }
                        ?: KeyEvent.keyCodeFromString("KEYCODE_$name")
                    require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
                    d.key(code, held = step.endsWith("+hold"))
                }
            }
            show(d, out, i + 1, step)
        }
    }

    /** Lets the screen settle (its texts unchanged a while, at most 20 s), then captures and prints it. */
    private fun show(d: Driver, out: File, n: Int, step: String) {
        var last = d.texts()
        var same = 0
        var since = System.currentTimeMillis()
        val end = since + 20_000
        // 3 s of the app's clock and 2 s of real time (the network) without a change
        while ((same < 60 || System.currentTimeMillis() - since < 2000) && System.currentTimeMillis() < end) {
            d.settle(50)
            val now = d.texts()
            if (now == last) same++ else { same = 0; since = System.currentTimeMillis() }
            last = now
        }
        val png = File(out, "%02d-%s.png".format(n, step.replace(Regex("[^A-Za-z0-9+]"), "_").take(24)))
        d.capture(png)
        println("== $n $step -> $png")
        last.forEach { println("   $it") }
        println("   [focus] " + (d.focused()?.joinToString(" | ") ?: "none"))
    }
}
