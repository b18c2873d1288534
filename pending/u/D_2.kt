/*
 * Callback whose work is picked by n. For 0 it passes the argument, x, v and w to k0.O_2.d. For
 * any other n it builds the selection outline for the range v..w of a text layout and appends it
 * to the path held by x.
 */
package u

import android.graphics.Matrix
import android.graphics.Path
import kotlin.jvm.internal.Lambda

class D_2(@JvmField val x: Any?, @JvmField val v: Int, @JvmField val w: Int, @JvmField val n: Int) : Lambda<Unit>(1), Function1<Any?, Unit> {
    override fun invoke(it: Any?) {
        when (n) {
            0 -> k0.O_2.d(it as k0.O_2, x as k0.P_2, v, w)
            else -> {
                val layout = it as u0.k_2
                val holder = layout.a_3
                // v and w go through layout.a first, so the range check below applies to the
                // mapped offsets, not the raw ones.
                val start = layout.a(v)
                val end = layout.a(w)
                val text = holder.e as CharSequence
                // Rejects a negative start, a start after end, or an end past the text. For
                // example, with length 5, start 2 and end 4 pass, while start 4 and end 2 throw
                // IllegalArgumentException.
                require(!(start < 0 || start > end || end > text.length)) { "start(${start}) or end(${end}) is out of range [0..${text.length}], or start > end!" }
                val path = Path()
                val textLayout = holder.d as v0.v_2
                textLayout.d.getSelectionPath(start, end, path)
                val padding = textLayout.f
                // The vertical shift by padding is skipped when padding is zero or the path is
                // empty, since it would change nothing.
                if (padding != 0 && !path.isEmpty) {
                    path.offset(0.0f, padding.toFloat())
                }
                val offset = q4.e_2.c(0.0f, layout.f)
                val matrix = Matrix()
                matrix.setTranslate(W.c_2.d(offset), W.c_2.e(offset))
                // The matrix translation is applied after the padding shift, so the two shifts add
                // together on the same path.
                path.transform(matrix)
                val zero = W.c_2.b
                val target = x as X.g_2
                target.a.addPath(path, W.c_2.d(zero), W.c_2.e(zero))
            }
        }
    }
}
