/*
 * Drag callback: consumes each pointer change and adds its delta onto the running dx and dy totals
 * held in Ref.FloatRef boxes.
 */
package tv.evvodex.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal class PlayerSwipeDragHandler(dx: Ref.FloatRef, dy: Ref.FloatRef) : Function2<PointerInputChange, Offset, Unit> {
    private val dx: Ref.FloatRef = dx

    private val dy: Ref.FloatRef = dy

    override fun invoke(ch: PointerInputChange, delta: Offset) {
      ch.consume()
      dx.element = dx.element + delta.x
      dy.element = dy.element + delta.y
    }
}
