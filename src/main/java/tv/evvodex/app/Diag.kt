package tv.evvodex.app

import android.app.Activity
import android.app.Application
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Crash, stall and memory diagnostics:
 *
 *  - it keeps a ring of recent events (lifecycle changes, periodic heap + VmRSS samples) persisted to
 *    SharedPreferences, so the record survives the process dying;
 *  - a watchdog thread detects the main thread stalling and logs where it is stuck;
 *  - on the next launch, the previous run's trail and the OS's exit reasons
 *    ([ActivityManager.getHistoricalProcessExitReasons], API 30) are turned into a readable summary.
 *
 * The entry points that touch storage swallow their own throwables.
 */
object Diag {

    /** Process start time, for the uptime shown in [report]. */
    @Volatile private var started = 0L

    /**
     * Bounded ring of recent events: add() trims it to the newest 45 entries and rewrites the
     * whole list to "diag_trail" on every change.
     */
    private val trail = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** Events of the run before this one, plus what the OS says ended it. Filled in [init]. */
    private var prevRun = ""

    /** Summarises the previous run, then installs lifecycle tracking, the periodic sampler and the
     *  main-thread watchdog. */
    fun init(app: Application) {
        started = System.currentTimeMillis()
        runCatching {
            val sp = Store.sp
            // Read before the write further down sets "diag_state" to "foreground" for this run;
            // swapping the order would make every launch look like a foreground death.
            val wasFg = sp.getString("diag_state", "") ?: ""
            val lastTrail = sp.getString("diag_trail", "") ?: ""
            val notes = StringBuilder()

            // The last state written was still "foreground": the process ended without the activity
            // ever being stopped. The OS exit reasons below usually say why.
            if (wasFg == "foreground") {
                notes.appendLine("previous run: the app was still in the FOREGROUND when it ended " +
                    "(no Java crash recorded: Android killed it, a native crash, or the box rebooted)")
            }
            if (Build.VERSION.SDK_INT >= 30) {
                val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // pid 0 means any process of this package; at most the 3 newest exit records are
                // listed.
                for (e in am.getHistoricalProcessExitReasons(app.packageName, 0, 3)) {
                    val reason = when (e.reason) {
                        ApplicationExitInfo.REASON_CRASH -> "CRASH (java)"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH (native)"
                        ApplicationExitInfo.REASON_ANR -> "ANR (not responding)"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "KILLED: low memory"
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "KILLED: excessive resource use"
                        ApplicationExitInfo.REASON_USER_REQUESTED -> "user closed"
                        ApplicationExitInfo.REASON_SIGNALED -> "signalled"
                        ApplicationExitInfo.REASON_EXIT_SELF -> "app exited"
                        else -> "reason ${e.reason}"
                    }
                    val whenAt = fmt.format(Date(e.timestamp))
                    // ApplicationExitInfo reports rss in kB, so 524288 kB shows as 512 MB.
                    val rssMb = e.rss / 1024
                    notes.appendLine("exit $whenAt $reason · rss $rssMb MB · ${e.description.orEmpty().take(80)}")
                }
            }
            // The .also belongs to the appendLine inside the if, so the trail is added only when
            // the heading is.
            if (lastTrail.isNotBlank()) notes.appendLine("what the app was doing before it ended:")
                .also { notes.appendLine(lastTrail) }
            prevRun = notes.toString()
            // Marking this run "foreground" up front means a process that dies before any activity
            // stop is flagged on the next launch.
            sp.edit().putString("diag_prev", prevRun).putString("diag_state", "foreground").apply()
        }

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                // State follows the latest start or stop callback; a stop that is never delivered
                // leaves "foreground" for the next launch to report.
                Store.sp.edit().putString("diag_state", "foreground").apply(); add("app in front · ${heap()}")
            }
            override fun onActivityStopped(a: Activity) {
                Store.sp.edit().putString("diag_state", "background").apply(); add("app in background")
            }
            override fun onActivityCreated(a: Activity, bundle: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })

        val mainHandler = Handler(Looper.getMainLooper())
        // Heap, memory and player state every 30 s into the trail.
        mainHandler.post(object : Runnable {
            override fun run() {
                // Runs on the main thread, so samples pause during a UI stall; the watchdog covers
                // that gap.
                add("${heap()} · ${mem()} · ${Player.current?.let { if (it.live) "live" else "vod" } ?: "idle"} · tab ${Nav.tab}")
                mainHandler.postDelayed(this, 30_000)
            }
        })

        // Main-thread stall watchdog. The main looper stamps a heartbeat once a second; a background
        // thread checks its age, and once it is more than 3 s old logs the main thread's stack once,
        // then logs again when the heartbeat comes back.
        val lastBeat = AtomicLong(System.currentTimeMillis())
        mainHandler.post(object : Runnable {
            override fun run() { lastBeat.set(System.currentTimeMillis()); mainHandler.postDelayed(this, 1000) }
        })
        Thread(DiagTask(0, lastBeat), "amp-watchdog").apply { isDaemon = true; start() }

        add("app start v1.5.8 · ${heap()} · class ${(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass} MB")
    }

    /** The stall watchdog's loop (its thread runs DiagTask 0), on the heartbeat lastBeat. */
    @JvmStatic
    fun startWatchdog(lastBeat: AtomicLong) {
        var stalled = false
        while (true) {
            // Interrupting the thread ends the watchdog.
            try { Thread.sleep(1000) } catch (_: Throwable) { return }
            val gap = System.currentTimeMillis() - lastBeat.get()
            // Hysteresis: a stall is declared past 3000 ms, and cleared only once the gap is
            // under 1500 ms, so one freeze logs once rather than every second.
            if (gap > 3000 && !stalled) {
                stalled = true
                val t = Looper.getMainLooper().thread.stackTrace
                // Innermost 14 frames, simple class name only, joined innermost first.
                val stack = t.take(14).joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
                add("UI FROZEN ${gap} ms · ${heap()} · ${mem()}")
                add("stuck in: $stack")
            } else if (gap < 1500 && stalled) { stalled = false; add("UI recovered") }
        }
    }

    /** Native heap, resident set (VmRSS) and thread count from /proc/self/status. */
    fun mem(): String = runCatching {
        val native = android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024)
        // "VmRSS:  204800 kB" keeps only its digits, 204800, which becomes 200 MB; -1 if the line
        // is absent.
        val rss = File("/proc/self/status").readLines().firstOrNull { it.startsWith("VmRSS") }
            ?.filter { it.isDigit() }?.toLongOrNull()?.div(1024) ?: -1
        // Threads count is kept as the digit string, or "?" if the line is absent.
        val threads = File("/proc/self/status").readLines().firstOrNull { it.startsWith("Threads") }?.filter { it.isDigit() } ?: "?"
        "native $native MB · rss $rss MB · threads $threads"
    }.getOrDefault("")

    @Synchronized
    fun add(s: String) { runCatching {
        // Each entry is clipped to 120 characters after the timestamp; the oldest drop first past
        // 45.
        trail.addLast("${fmt.format(Date())} ${s.take(120)}"); while (trail.size > 45) trail.removeFirst()
        Store.sp.edit().putString("diag_trail", trail.joinToString("\n")).apply()
    } }

    /** Current state, then the previous run's summary, then the tail of this run's trail. */
    @Synchronized
    fun report(): String {
        val sb = StringBuilder()
        sb.appendLine("now: ${heap()} · up ${(System.currentTimeMillis() - started) / 1000} s · cpus ${Runtime.getRuntime().availableProcessors()}")
        val prev = Store.sp.getString("diag_prev", null)
        // Previous run capped at 2600 characters; this run keeps the last 1800, so the newest
        // events survive.
        if (!prev.isNullOrBlank()) { sb.appendLine("--- previous run ---"); sb.appendLine(prev.take(2600)) }
        sb.appendLine("--- this run ---"); sb.appendLine(trail.joinToString("\n").takeLast(1800))
        return sb.toString()
    }

    fun heap(): String { val r = Runtime.getRuntime()
        // Used heap (total minus free) over the VM's maxMemory limit, both in MB.
        return "heap ${(r.totalMemory() - r.freeMemory()) / (1024 * 1024)}/${r.maxMemory() / (1024 * 1024)} MB" }

    /** Logs a system low-memory callback together with the current heap. */
    fun onLowMemory(level: Int) { add("SYSTEM LOW MEMORY level $level · ${heap()}") }

    /**
     * Returns the first n entries, which are the oldest still in the ring.
     */
    @Synchronized
    fun recent(n: Int): List<String> = trail.toList().take(n)
}
