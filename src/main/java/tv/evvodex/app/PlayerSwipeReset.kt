/*
 * Zeroes both dx and dy totals, ignoring the offset it is given, so accumulation restarts at zero.
 */
package tv.evvodex.app

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class PlayerSwipeReset(dx: Ref.FloatRef, dy: Ref.FloatRef) : Function1<Offset, Unit> {
    private val dx: Ref.FloatRef = dx

    private val dy: Ref.FloatRef = dy

    override fun invoke(offset: Offset) {
      dx.element = 0.0f
      dy.element = 0.0f
    }
}
