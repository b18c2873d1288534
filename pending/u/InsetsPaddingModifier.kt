/*
 * Layout modifier that measures its child inside constraints reduced by four insets, then reports
 * the child's size plus those insets. The insets are read from c, whose value j replaces with y_2
 * built from b and the value found under b0_2.a. j also sets d, which getValue returns. Equality
 * and the hash code depend only on b.
 */
package u

class InsetsPaddingModifier(@JvmField val b: Y_2) : k0.t_2, l0.e_2, R.j_2 {
    @JvmField val c = F.u_2.M(b, F.Z_2.y)
    @JvmField val d = F.u_2.M(b, F.Z_2.y)

    override fun a(scope: k0.o_2, measurable: k0.G_2, size: Int): Int = f1.a_2.k(this, scope, measurable, size)

    override fun c(
        scope: k0.J_2,
        measurable: k0.G_2,
        constraints: Long
    ): k0.I_2 {
        // Left and right are resolved with scope.layoutDirection, so they can swap between LTR and
        // RTL. Top and bottom do not depend on direction.
        val left = (c.value as Y_2).b(scope, scope.layoutDirection)
        val top = (c.value as Y_2).d(scope)
        val right = (c.value as Y_2).c(scope, scope.layoutDirection)
        val bottom = (c.value as Y_2).a(scope)
        val horizontal = right + left
        val vertical = bottom + top
        // The constraints are shifted by the negated inset sums. For example, left 8, right 8, top
        // 4 and bottom 0 give horizontal 16 and vertical 4, passed as -16 and -4.
        val placeable = measurable.a(q4.m_2.F(constraints, -horizontal, -vertical))
        // The insets are added back to the placeable's size, and the result goes through q4.m_2.q
        // and q4.m_2.p against the original constraints.
        val width = q4.m_2.q(constraints, placeable.n + horizontal)
        val height = q4.m_2.p(constraints, placeable.v + vertical)
        // D_2 with n 0 passes the placeable, left and top to k0.O_2.d.
        return scope.v(width, height, E3.x_2.n, D_2(placeable, left, top, 0))
    }

    override fun d(predicate: (R.j_2) -> Boolean): Boolean = predicate(this)

    override fun e(scope: k0.o_2, measurable: k0.G_2, size: Int): Int = f1.a_2.b(this, scope, measurable, size)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any other type, including null, compares unequal. Two instances with equal b are equal
        // even when their c and d values differ.
        return (other as? InsetsPaddingModifier)?.b == b
    }

    override fun f(other: R.l_2): R.l_2 = A.k_2.f(this, other)

    override fun <T> g(initial: T, operation: (T, R.j_2) -> T): T = operation(initial, this)

    override fun getKey(): l0.g_2 = b0_2.a

    /**
     * This returns d's value, while measurement reads c's value.
     */
    override fun getValue(): Any? = d.value as Y_2

    override fun h(scope: k0.o_2, measurable: k0.G_2, size: Int): Int = f1.a_2.e(this, scope, measurable, size)

    override fun hashCode(): Int = b.hashCode()

    override fun i(scope: k0.o_2, measurable: k0.G_2, size: Int): Int = f1.a_2.h(this, scope, measurable, size)

    fun j(locals: l0.f_2) {
        // The cast throws if the value stored under b0_2.a is not a Y_2. Note that y_2 and V_2
        // take b and consumed in opposite order.
        val consumed = locals.g(b0_2.a) as Y_2
        c.value = y_2(b, consumed)
        d.value = V_2(consumed, b)
    }
}
