package tv.evvodex.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    // Set once a held BACK opened the profile picker or the last-channel prompt; the rest of that press is eaten.
    private var backHeld = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // swallow the held-key repeats so the picker is shown exactly once per press + stray ACTION_UP is eaten
            if (backHeld) {
                if (event.action == KeyEvent.ACTION_UP) backHeld = false
                return true
            }
            // Only a repeat of a held BACK on TV, on the first tab with nothing else open, opens the picker or
            // the last-channel prompt; anything else is a normal back.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount >= 1 && Env.tv) {
                val N = Nav
                val watching = N.tab == 0 && N.play == null && N.detail == null && !N.clearAsk && !N.lastAsk
                if (watching) {
                    val cur = playingChannel()
                    // With several profiles the picker wins, unless a channel is playing and the
                    // current profile's score is 0 or below. Then the last-channel prompt is used
                    // instead.
                    if (Profiles.multi && (cur == null || Profiles.cur.score > 0)) {
                        backHeld = true
                        N.exitAsk = false
                        Profiles.picking = true
                        return true
                    }
                    if (cur != null) {
                        backHeld = true; N.exitAsk = false; N.lastAsk = true
                        return true
                    }
                }
            }
        }
        // While the OK guard is active, the repeats and release of an OK press are swallowed before Compose sees them.
        val isOk = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        if (isOk && Nav.okGuardActive()) {
            // A fresh press (DOWN, repeat 0) or any release clears the guard. The fresh DOWN still
            // reaches Compose, while its repeats and the UP are swallowed.
            if (event.action == KeyEvent.ACTION_UP || (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0))
                Nav.okGuardClear()
            if (event.action == KeyEvent.ACTION_UP || event.repeatCount > 0) return true
        }
        // OK on a pending popup opens the messages screen; the whole press is swallowed
        if (Notices.pop != null && Notices.banner == null && Notices.dialog == null && isOk) {
            // Acting only on the first DOWN makes one press open messages once.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) { Notices.pop = null; Nav.openMessages() }
            return true
        }
        // OK dismisses a shown banner directly
        val b = Notices.banner
        if (b != null && Notices.dialog == null && isOk) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) Notices.dismiss(b)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // on the play screen the player gets the key first
        return (Nav.play != null && Player.handleKey(keyCode)) || super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        Env.init(this)
        Cfg.load(this)
        Profiles.init()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (!Env.tv) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        Background.schedule(this)
        // AmpTheme { Root() }
        setContent(content = `ComposableSingletons$MainActivityKt`.lambda_2)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Vpn.onActivityResult(this, requestCode, resultCode)
    }
    override fun onResume() { super.onResume()
        Updater.onResume(this)
        Vpn.watch(this)
        // The update check runs only with a saved token or when Store.own is set.
        if (Store.token.isNotBlank() || Store.own) Updater.check(true)
    }
    override fun onPause() { super.onPause()
        Notices.visible = false
        Sync.flush() }
}
