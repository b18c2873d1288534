package tv.evvodex.app

import S2.i_2
import X2.f_2
import X2.g_2
import Y3.k_2
import android.app.Application
import android.content.Context

class AmpApp : Application(), g_2 {
    override fun onCreate() {
        super.onCreate()
        // Set before the init calls, since code that reads ctx needs it.
        ctx = this.getApplicationContext()
        Store.init(this)
        Env.init(this)
        Cfg.load(this)
        Diag.init(this)
        // The previous handler is kept so the crash still reaches it after saving.
        val prev = java.lang.Thread.getDefaultUncaughtExceptionHandler()
        java.lang.Thread.setDefaultUncaughtExceptionHandler(java.lang.Thread.UncaughtExceptionHandler { t, e ->
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                // commit writes synchronously; the process may die before an asynchronous write
                // finishes.
                Store.sp.edit().putString("last_crash",
                    "thread ${t.name} · ${java.util.Date()} · ${Diag.heap()}" +
                    (if (e is OutOfMemoryError) " · OUT OF MEMORY" else "") +
                    "\n" + k_2.U0(3500, sw.toString())).commit()
            } catch (x: Throwable) { q4.m_2.r(x) }
            prev?.uncaughtException(t, e)
        })
    }

    override fun newImageLoader(): f_2 {
        val builder = i_2(this)
        // The memory cache takes a smaller share of the heap on TV.
        builder.w = lazy {
            val cache = f3.a_2(this)
            // For example, 8% of the budget on TV against 20% elsewhere.
            val percent = if (Env.tv) 0.08 else 0.2
            require(0.0 <= percent && percent <= 1.0) { "size must be in the range [0.0, 1.0]." }
            cache.b = percent
            cache.a()
        }
        // Same defaults, with one option following the TV flag.
        val v = builder.v
        builder.v = h3.b_2(v.a, v.b, v.c, v.d, v.e, v.f, v.g, v.h, Env.tv, v.j, v.k, v.l, v.m, v.n, v.o)
        return builder.s()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Diag.onLowMemory(99)
    }

    override fun onTrimMemory(l: Int) {
        super.onTrimMemory(l)
        // Trim levels below TRIM_MEMORY_RUNNING_LOW are ignored.
        if (l >= TRIM_MEMORY_RUNNING_LOW) Diag.onLowMemory(l)
    }

    companion object {
        lateinit var ctx: Context
    }
}
