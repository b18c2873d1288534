package tv.evvodex.app

import android.provider.Settings
import java.net.NetworkInterface

/**
 * Hardware identifiers sent with sign-in and cloud sync, so the panel can tell this device's own
 * copy apart. Each is read once; an empty string when the system does not give it out.
 */
object DeviceIds {
    /** Settings.Secure.ANDROID_ID of this device. */
    val hw: String by lazy {
        runCatching { Settings.Secure.getString(AmpApp.ctx.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull() ?: ""
    }

    /**
     * MAC address of the wired interface, else of Wi-Fi, as "aa:bb:cc:dd:ee:ff". Newer Android
     * versions hide it from apps; then it is empty.
     */
    val mac: String by lazy {
        runCatching {
            val nics = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            listOf("eth0", "wlan0").firstNotNullOfOrNull { name ->
                nics.firstOrNull { it.name.equals(name, true) }?.hardwareAddress
                    ?.takeIf { b -> b.size == 6 && b.any { it.toInt() != 0 } }
                    ?.joinToString(":") { "%02x".format(it) }
            }
        }.getOrNull() ?: ""
    }
}
