package tv.evvodex.app

import F.L0_2
import F.d_2
import F.h0_2
import F.m_2
import F.s_2
import F.t0_2
import F.u_2
import N.b_2
import R.a_2
import R.i_2
import k0.H_2
import k0.V_2
import kotlinx.coroutines.CoroutineScope
import m0.n_2
import app.ui.layout.P_2
import app.ui.layout.g_2

internal class PremiumPageBackupButtons(
    private val scope: CoroutineScope,
    private val msg: h0_2
) : Function2<m_2, Int, Unit> {
    override operator fun invoke(p1: m_2, p2: Int) {
        // Runs the body unless p2 masked with 11 equals 2 and G() is true; in that case only U()
        // is called.
        if (p2 and 11 != 2 || !(p1 as s_2).G()) {
            val composer = p1 as s_2
            // Inlined row layout holding the two buttons, spaced 8 apart
            val horizontal: u.d_2 = g_2.h(8)
            composer.a0(693286680)
            val modifier: i_2 = i_2.b
            val measurePolicy: H_2 = P_2.a(horizontal, a_2.D, composer)
            composer.a0(-1323940314)
            // Read before d0() and the node branch so the later comparison with P() uses the
            // earlier value.
            val factory: Int = composer.P_3
            val d: t0_2 = composer.p()
            val car: n_2 = m0.i_2.b
            val s: b_2 = V_2.i(modifier)
            // A composer whose a is not a d_2 calls u_2.G() and then throws, so no row is laid
            // out.
            if (composer.a !is d_2) {
                u_2.G()
                throw NullPointerException()
            }
            composer.d0()
            if (composer.O) {
                composer.o(car)
            } else {
                composer.o0()
            }
            u_2.U(composer, m0.i_2.e, measurePolicy)
            u_2.U(composer, m0.i_2.d, d)
            val stateFlowImpl: m0.h_2 = m0.i_2.f
            if (composer.O || composer.P() != factory) {
                f1.a_2.E(factory, composer, factory, stateFlowImpl)
            }
            f1.a_2.F(0, s, L0_2(composer), composer, 2058660585)
            // The label reflects Sync.busy as read when this body runs.
            ThemeKt.Btn(
                if (Sync.busy) "Working…" else "Back up now",
                PremiumBackupAction(scope, msg), null, false, null, composer, 3072, 20
            )
            ThemeKt.Btn(
                "Restore", PremiumRestoreAction(
                    scope,
                    msg
                ), null, false, null, composer, 3078, 20
            )
            f1.a_2.J(composer, false, true, false, false)
        } else {
            (p1 as s_2).U()
        }
    }
}
