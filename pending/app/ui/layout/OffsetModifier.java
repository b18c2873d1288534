/*
 * Layout modifier node that reserves space on each side. In c it sums the k results for start+end
 * and top+bottom and measures the child through m_2.F with the negated sums. It then reports the
 * child's width n and height v plus those sums through m_2.q and m_2.p. Placement goes to an f_2
 * built from this node, and the four intrinsic methods delegate to f1.a_2.
 */
package app.ui.layout;

import R.k_2;

import f1.a_2;

import E3.x_2;
import J0.f_2;
import k0.G_2;
import k0.I_2;
import k0.J_2;
import k0.P_2;
import k0.o_2;
import q4.m_2;

import m0.w_2;

public final class OffsetModifier extends k_2 implements w_2 {
    public float start;
    public float top;
    public float end;
    public float bottom;
    public boolean rtlAware;

    @Override // m0.w_2
    public I_2 c(J_2 measureScope, G_2 measurable, long constraints) {
        // The sums do not depend on layout direction; for example, k results of 8 for start and 4
        // for end give a horizontal sum of 12 in either direction.
        int startPx = measureScope.k(this.start);
        int horizontal = measureScope.k(this.end) + startPx;
        int topPx = measureScope.k(this.top);
        int vertical = measureScope.k(this.bottom) + topPx;
        // Unlike PaddingValuesModifier, negative values are not rejected here. The child receives the
        // constraints reduced by the summed sides.
        P_2 placeable = measurable.a(m_2.F(constraints, -horizontal, -vertical));
        return measureScope.v(m_2.q(constraints, placeable.n + horizontal), m_2.p(constraints, placeable.v + vertical), x_2.n, new f_2(this, placeable, measureScope, 11));
    }

    @Override
    public int a(o_2 scope, G_2 measurable, int i) {
        return a_2.m(this, scope, measurable, i);
    }

    @Override
    public int i(o_2 scope, G_2 measurable, int i) {
        return a_2.j(this, scope, measurable, i);
    }

    @Override
    public int h(o_2 scope, G_2 measurable, int i) {
        return a_2.g(this, scope, measurable, i);
    }

    @Override
    public int e(o_2 scope, G_2 measurable, int i) {
        return a_2.d(this, scope, measurable, i);
    }
}
