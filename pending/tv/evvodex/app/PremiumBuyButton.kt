package tv.evvodex.app

import android.content.Context
import F.m_2
import F.s_2
import app.ui.layout.u_2

internal class PremiumBuyButton(
    private val sCard: u_2,
    private val ctx: Context,
    private val buy: String
) : Function2<m_2, Int, Unit> {
    /**
     * Emits the button unless p2 masked with 11 equals 2 and G() is true.
     */
    override operator fun invoke(p1: m_2, p2: Int) {
        if (p2 and 11 != 2 || !(p1 as s_2).G()) {
            ThemeKt.Btn(
                "Get Premium",
                PremiumBuyAction(sCard, ctx, buy), null, false, null, p1, 6, 28
            )
        } else {
            (p1 as s_2).U()
        }
    }
}
