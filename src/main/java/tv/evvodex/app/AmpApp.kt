/*
 * Sets a global application context, then initialises Store, Env, Cfg and Diag in that order. It
 * installs a crash handler that saves the last crash text to Store.sp before passing the crash to
 * the earlier handler. It also builds Coil's image loader and WorkManager's configuration, and
 * forwards memory pressure to Diag.
 */
package tv.evvodex.app

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import androidx.work.Configuration

class AmpApp : Application(), ImageLoaderFactory, Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        ctx = applicationContext
        Store.init(this)
        Env.init(this)
        Cfg.load(this)
        Diag.init(this)
        // The handler saved here is called after the crash is written, so whatever ran before
        // still runs.
        val prev = java.lang.Thread.getDefaultUncaughtExceptionHandler()
        java.lang.Thread.setDefaultUncaughtExceptionHandler(java.lang.Thread.UncaughtExceptionHandler { t, e ->
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                // commit writes synchronously because the process may end once the handler
                // returns; the stack trace is capped at 3500 characters.
                Store.sp.edit().putString("last_crash",
                    "thread ${t.name} · ${java.util.Date()} · ${Diag.heap()}" +
                    (if (e is OutOfMemoryError) " · OUT OF MEMORY" else "") +
                    "\n" + sw.toString().take(3500)).commit()
            } catch (x: Throwable) { x.printStackTrace() }
            // The catch above means a failed save still reaches this hand-off.
            prev?.uncaughtException(t, e)
        })
    }

    override fun newImageLoader(): ImageLoader {
        val builder = ImageLoader.Builder(this)
        // The memory cache takes a smaller share of the heap on TV.
        builder.memoryCache {
            val percent = if (Env.tv) 0.08 else 0.2
            MemoryCache.Builder(this).maxSizePercent(percent).build()
        }
        // Same defaults, with one option following the TV flag.
        builder.allowRgb565(Env.tv)
        return builder.build()
    }

    // WorkManager starts on first use (Background.schedule) with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onLowMemory() {
        super.onLowMemory()
        Diag.onLowMemory(99)
    }

    override fun onTrimMemory(l: Int) {
        super.onTrimMemory(l)
        // Levels below TRIM_MEMORY_RUNNING_LOW are ignored; higher ones, including UI_HIDDEN and
        // the background levels, are passed on.
        if (l >= TRIM_MEMORY_RUNNING_LOW) Diag.onLowMemory(l)
    }

    companion object {
        /**
         * Set first thing in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var ctx: Context
    }
}
