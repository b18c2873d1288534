package tv.evvodex.app

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

import java.util.Locale

/**
 * Where the code is running, decided once at startup.
 * [tv] is true for a leanback or television system feature, a UI_MODE_TYPE_TELEVISION
 * uimode, or the Fire's amazon.hardware.fire_tv feature.
 */
object Env {
    var tv = false
    var fire = false

    fun init(c: Context) {
        val pm = c.packageManager
        fire = pm.hasSystemFeature("amazon.hardware.fire_tv")
        // Fire devices always count as TV.
        tv = fire
            || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            || (c.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
                .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
    /** Device label: capitalised manufacturer plus model. */
    val nickname: String get() {
        val m = Build.MANUFACTURER.replaceFirstChar { it.uppercase(Locale.ROOT) }
        // Label capped at 100 characters.
        return "$m ${Build.MODEL}".take(100)
    }
    /**
     * fire is checked first because it implies tv.
     */
    val platform: String get() = if (fire) "firetv" else if (tv) "androidtv" else "android"
    val vc: Int by lazy { runCatching {
        val i = AmpApp.ctx.packageManager.getPackageInfo(AmpApp.ctx.packageName, 0)
        // longVersionCode is narrowed to Int, dropping its upper 32 bits; the fallback applies
        // only if the lookup throws.
        if (Build.VERSION.SDK_INT >= 28) i.longVersionCode.toInt() else @Suppress("DEPRECATION") i.versionCode
    }.getOrDefault(BuildConfig.VERSION_CODE) }
}
