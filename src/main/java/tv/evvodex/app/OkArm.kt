package tv.evvodex.app

import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent

/** A guard for a prompt opened by holding OK; see [okArm]. */
@Composable
fun rememberOkArm(): OkArm = remember { OkArm() }

/**
 * Until [arm] is armed, OK presses that began before the prompt opened (plus its 250 ms margin,
 * OkArm.lastOk) are swallowed, so the release of the held OK that opened it picks nothing. Any
 * key pressed after that arms it.
 */
fun Modifier.okArm(arm: OkArm): Modifier = onPreviewKeyEvent { e ->
    if (arm.armed) return@onPreviewKeyEvent false
    val k = e.nativeKeyEvent
    if (k.downTime >= arm.lastOk) { arm.arm(); return@onPreviewKeyEvent false }
    k.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || k.keyCode == KeyEvent.KEYCODE_ENTER || k.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
}
