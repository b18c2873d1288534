/*
 * Callback that passes the held category, query, curT and viewStart states to pickCat with c.id,
 * read at each invocation.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PickCategoryAction(private val c: Cat, private val cat: MutableState<String>, private val q: MutableState<String>, private val curT: MutableState<Long>, private val viewStart: MutableState<Long>) : () -> Unit {
    override fun invoke() { pickCat(cat, q, curT, viewStart, c.id) }
}
