/*
 * Layout modifier node that applies PaddingValues. In c it first rejects any negative side,
 * resolving start and end with the scope's layout direction. It then sums the k results per axis,
 * measures the child through m_2.F with the negated sums, and reports the child's size plus those
 * sums through m_2.q and m_2.p. Placement goes to an f_2 built from the placeable, the scope and
 * this node, and the intrinsic methods delegate to f1.a_2.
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

public final class PaddingValuesModifier extends k_2 implements w_2 {
    public PaddingValues padding;

    @Override // m0.w_2
    public I_2 c(J_2 measureScope, G_2 measurable, long constraints) {
        float zero = 0;
        // Float.compare orders -0.0 below 0.0, so a side of -0.0 also throws here, while NaN
        // compares as greater and passes the check.
        if (Float.compare(this.padding.getStart(measureScope.getLayoutDirection()), zero) < 0 || Float.compare(this.padding.top, zero) < 0 || Float.compare(this.padding.getEnd(measureScope.getLayoutDirection()), zero) < 0 || Float.compare(this.padding.bottom, zero) < 0) {
            throw new IllegalArgumentException("Padding must be non-negative");
        }
        // These hold the horizontal (start+end) and vertical (top+bottom) sums.
        // For example, if k gives 4 and 6, the horizontal sum is 10.
        int horizontal = measureScope.k(this.padding.getStart(measureScope.getLayoutDirection())) + measureScope.k(this.padding.getEnd(measureScope.getLayoutDirection()));
        int vertical = measureScope.k(this.padding.top) + measureScope.k(this.padding.bottom);
        P_2 placeable = measurable.a(m_2.F(constraints, -horizontal, -vertical));
        return measureScope.v(m_2.q(constraints, placeable.n + horizontal), m_2.p(constraints, placeable.v + vertical), x_2.n, new f_2(placeable, measureScope, this, 12));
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
