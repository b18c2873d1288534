package tv.evvodex.app

import F.h0_2
import F.m_2
import F.s_2
import kotlinx.coroutines.CoroutineScope

internal class PremiumStartTrialButton(
    private val scope: CoroutineScope,
    private val msg: h0_2
) : Function2<m_2, Int, Unit> {
    /**
     * When p2 masked with 11 equals 2 and G() is true, the button is not emitted and only U()
     * runs.
     */
    override operator fun invoke(p1: m_2, p2: Int) {
        if (p2 and 11 != 2 || !(p1 as s_2).G()) {
            ThemeKt.Btn(
                "Start free trial", PremiumStartTrialAction(
                    scope,
                    msg
                ), null, false, null, p1, 6, 28
            )
        } else {
            (p1 as s_2).U()
        }
    }
}
