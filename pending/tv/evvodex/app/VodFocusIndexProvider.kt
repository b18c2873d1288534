package tv.evvodex.app

import F.h0_2
import kotlin.jvm.internal.Lambda

/**
 * Reads focusIdx on every call, so callers always get the current index rather than a captured
 * one.
 */
internal class VodFocusIndexProvider(private val focusIdx: h0_2<Any?>) : Lambda<Int>(0), Function0<Int> {
    override fun invoke(): Int = vodScreenLambda57(focusIdx)
}
