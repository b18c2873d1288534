/*
 * Three-argument callback whose result is fixed by n at construction. In branches 0 to 7 the first
 * argument must be a list and the second and third must be numbers. In branches 8, 9 and else only
 * the second argument is used, as a composer, and the insets given to the modifier come from
 * holder.c, holder.e or holder.f. The companion keeps one shared instance for each of n 0 to 7.
 */
package u

import kotlin.jvm.internal.Lambda

/**
 * n picks the branch. Values 0 to 7 call a.a_2.d with a different f_2 pair and trailing ints. 8, 9
 * and any other n return a remembered InsetsPaddingModifier.
 */
class G_2(arity: Int, @JvmField val n: Int) : Lambda<Any?>(arity), Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        // empty is only used by the composer branches, which compare it by identity (===) with the
        // slot value read from composer.P().
        val empty = F.l_2.a
        return when (n) {
            // Casting through Number accepts any boxed numeric type, and anything else throws
            // ClassCastException. For example, n 0 with second 3 and third 4 calls a.a_2.d(list,
            // f_2.w, f_2.x, 3, 4, 1, 2).
            0 -> a.a_2.d(first as List<*>, f_2.w, f_2.x, (second as Number).toInt(), (third as Number).toInt(), 1, 2)
            1 -> a.a_2.d(first as List<*>, f_2.y, f_2.z, (second as Number).toInt(), (third as Number).toInt(), 1, 1)
            2 -> a.a_2.d(first as List<*>, f_2.A, f_2.B, (second as Number).toInt(), (third as Number).toInt(), 1, 2)
            3 -> a.a_2.d(first as List<*>, f_2.C, f_2.D, (second as Number).toInt(), (third as Number).toInt(), 1, 1)
            // The first trailing int is 1 for n 0 to 3 and 2 for n 4 to 7. The second is 2 for
            // even n and 1 for odd n.
            4 -> a.a_2.d(first as List<*>, f_2.E, f_2.F, (second as Number).toInt(), (third as Number).toInt(), 2, 2)
            5 -> a.a_2.d(first as List<*>, f_2.G, f_2.H, (second as Number).toInt(), (third as Number).toInt(), 2, 1)
            6 -> a.a_2.d(first as List<*>, f_2.I, f_2.J, (second as Number).toInt(), (third as Number).toInt(), 2, 2)
            7 -> a.a_2.d(first as List<*>, f_2.K, f_2.L, (second as Number).toInt(), (third as Number).toInt(), 2, 1)
            8 -> {
                val composer = second as F.s_2
                // Every composer branch makes two a0 calls and later makes exactly two t(false)
                // calls. Keep that count equal when changing a branch.
                composer.a0(359872873)
                Z_2.u_3
                val holder = T_2.f(composer)
                composer.a0(1157296644)
                // changed comes from composer.g(holder) alone, so holder is the only input that
                // forces a rebuild.
                val changed = composer.g(holder)
                var cached = composer.P()
                // A new InsetsPaddingModifier is built only when holder changed or the slot is empty. Otherwise the
                // stored instance is reused across recompositions.
                if (changed || cached === empty) {
                    cached = InsetsPaddingModifier(holder.c)
                    composer.l0(cached)
                }
                composer.t(false)
                // The cast assumes this slot only ever holds an InsetsPaddingModifier. Any other
                // stored value throws ClassCastException here.
                val modifier = cached as InsetsPaddingModifier
                composer.t(false)
                modifier
            }
            9 -> {
                val composer = second as F.s_2
                composer.a0(359872873)
                Z_2.u_3
                val holder = T_2.f(composer)
                composer.a0(1157296644)
                val changed = composer.g(holder)
                var cached = composer.P()
                if (changed || cached === empty) {
                    cached = InsetsPaddingModifier(holder.e)
                    composer.l0(cached)
                }
                composer.t(false)
                val modifier = cached as InsetsPaddingModifier
                composer.t(false)
                modifier
            }
            else -> {
                val composer = second as F.s_2
                composer.a0(359872873)
                Z_2.u_3
                val holder = T_2.f(composer)
                composer.a0(1157296644)
                val changed = composer.g(holder)
                var cached = composer.P()
                if (changed || cached === empty) {
                    // Any n outside 0 to 9 reaches this branch, which uses holder.f.
                    cached = InsetsPaddingModifier(holder.f)
                    composer.l0(cached)
                }
                composer.t(false)
                val modifier = cached as InsetsPaddingModifier
                composer.t(false)
                modifier
            }
        }
    }

    /**
     * Only n 0 to 7 have shared instances here, all with arity 3. Callers that need 8, 9 or
     * another n must build their own with the constructor.
     */
    companion object {
        @JvmField val v = G_2(3, 0)
        @JvmField val w = G_2(3, 1)
        @JvmField val x = G_2(3, 2)
        @JvmField val y = G_2(3, 3)
        @JvmField val z = G_2(3, 4)
        @JvmField val A = G_2(3, 5)
        @JvmField val B = G_2(3, 6)
        @JvmField val C = G_2(3, 7)
    }
}
