/*
 * Paints a background of two faint radial colour washes, anchored just outside opposite corners of
 * the canvas and sized from its longer side.
 */
package tv.evvodex.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object AmpBackdrop : (DrawScope) -> Unit {
    override fun invoke(s: DrawScope) {
        val w = s.size.width
        val h = s.size.height
        // On a 1920×1080 canvas this is 1920, which gives radii of about 653 and 499 px; each
        // rectangle fills the whole canvas.
        val large = maxOf(w, h)
        // Violet wash centred just past the top-right corner
        s.drawRect(
            Brush.radialGradient(
                listOf(
                    Color(0x337C5CFF),
                    Color.Transparent,
                ),
                Offset(w * 0.95f, -h * 0.12f),
                large * 0.34f,
            ),
        )
        // Cyan wash centred just past the bottom-left corner
        s.drawRect(
            Brush.radialGradient(
                listOf(
                    Color(0x1A00E0FF),
                    Color.Transparent,
                ),
                Offset(-w * 0.06f, h * 1.12f),
                large * 0.26f,
            ),
        )
    }
}
