package tv.evvodex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object ThemeColors {
    val bg = Color(0xFF0B0B14)
    val bg2 = Color(0xFF12121F)
    val text = Color(0xFFF2F3FA)
    val muted = Color(0xFF9A9DB5)
    val violet = Color(0xFF7C5CFF)
    val cyan = Color(0xFF00E0FF)
    /**
     * accent is the only color that can change; it is held in state so readers recompose.
     * It holds this value until it is assigned (Cfg, Profiles.applyLook).
     */
    var accent by mutableStateOf(Color(0xFF18D2FF))
    val ok = Color(0xFF2EE59D)
    val warn = Color(0xFFFFB020)
    val bad = Color(0xFFFF4D6A)
    val panel = Color(0x0DFFFFFF)
    val panel2 = Color(0x17FFFFFF)
    val line = Color(0x1AFFFFFF)

    // Gradient from the current accent to violet. The accent is read on each call, so after it
    // changes the next call reflects it. Stops run from accent first to violet.
    val grad: Brush get() = Brush.horizontalGradient(listOf(accent, violet))
}
