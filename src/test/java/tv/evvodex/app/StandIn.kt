package tv.evvodex.app

import java.net.ServerSocket
import java.net.Socket

/**
 * Starts the stand-in servers of stubs/ (provider and panel) once per test class loader, on a free
 * port of this machine, and points the app's panel setting at it.
 */
object StandIn {
    val port: Int by lazy { start() }
    val base: String get() = "http://127.0.0.1:$port"

    /**
     * The panel a config.json would name: the stand-in's. Every test signs in as one device, so the
     * stand-in's device limits count this machine once.
     */
    fun usePanel() {
        Cfg.panel = base
        Store.sp.edit().putString("did", "a-test-device-000000000000000001").commit()
    }

    /** Starts one more, with the given arguments (another --data, say); returns its port. */
    fun start(vararg more: String): Int {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("python3", "stubs/standin.py", "--port", "$port", "--quiet", *more)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port
            Thread.sleep(100)
        }
        error("the stand-in did not start on $port")
    }
}
