package tv.evvodex.app

import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Resources
import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AmpAppTest {
    private val app get() = RuntimeEnvironment.getApplication() as AmpApp

    // Writes to Cfg's state post Compose's snapshot work to the main looper; it must run before the
    // looper is reset, or Compose's main dispatcher stays stuck and later tests never recompose.
    @After fun settle() = idle()

    @Test fun startsBrandedByTheConfigAsset() {
        assertSame(app, AmpApp.ctx)
        assertTrue(Cfg.baked)
        assertEquals("http://127.0.0.1:8099", Cfg.panel)
        assertEquals("standin", Cfg.uid)
        assertEquals("Test TV", Cfg.name)
        assertEquals(0xFF22AA55.toInt(), Cfg.accent)
        assertFalse(Cfg.poweredBy)
        assertFalse(Env.tv)
        assertEquals("android", Env.platform)
        assertEquals(Store.deviceId, Store.sp.getString("did", ""))
        // A baked brand wins over the one a login hands in.
        Cfg.applyBrand(JSONObject("""{"panel_url":"http://127.0.0.1:1/","name":"Other"}"""))
        assertEquals("Test TV", Cfg.name)
        assertEquals("http://127.0.0.1:8099", Cfg.panel)
    }

    @Test fun aLeanbackDeviceCountsAsTv() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        app.onCreate()
        assertTrue(Env.tv)
        assertEquals("androidtv", Env.platform)
    }

    @Test fun withoutTheAssetTheLoginBrandComesBack() {
        Store.sp.edit()
            .putString("brand", """{"panel_url":"http://127.0.0.1:8098/","uid":"u-login","name":"Login TV","accent":"#FF112233","logo":"brand/logo.png"}""")
            .apply()
        // The same start, on a build that has no config.json asset.
        val bare = object : ContextWrapper(app) { override fun getAssets() = Resources.getSystem().assets }
        Cfg.baked = false // a new process
        Cfg.load(bare)
        assertFalse(Cfg.baked)
        assertEquals("http://127.0.0.1:8098", Cfg.panel)
        assertEquals("u-login", Cfg.uid)
        assertEquals("Login TV", Cfg.name)
        assertEquals(Color(0xFF112233), ThemeColors.accent)
        assertEquals("http://127.0.0.1:8098/api/v1/brand/logo.png", Cfg.logoUrl())
    }
}
