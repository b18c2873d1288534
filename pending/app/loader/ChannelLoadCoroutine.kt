/*
 * Builds a suspend block that calls source.a.m with a new ArrayList, out and 0.
 */
package app.loader

import F.h0_2
import Z3.C_2

fun loadChannels(source: l_2, out: h0_2<*>): suspend C_2.() -> Unit = {
    source.a.m(f_2(kotlin.collections.ArrayList(), out, 0))
}
