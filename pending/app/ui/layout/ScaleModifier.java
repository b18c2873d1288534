/*
 * Layout modifier node that measures the child with the incoming constraints unchanged and reports
 * exactly the child's width n and height v. scaleX, scaleY and clip are not read during
 * measurement; this node is passed with the placeable and scope to an f_2 block. Intrinsic sizes
 * delegate to f1.a_2.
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

import m0.w_2;

public final class ScaleModifier extends k_2 implements w_2 {
    public boolean clip;
    public float scaleX;
    public float scaleY;

    @Override // m0.w_2
    public I_2 c(J_2 measureScope, G_2 measurable, long constraints) {
        P_2 placeable = measurable.a(constraints);
        return measureScope.v(placeable.n, placeable.v, x_2.n, new f_2(this, placeable, measureScope, 9));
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
