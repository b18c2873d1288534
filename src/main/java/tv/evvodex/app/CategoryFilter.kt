/*
 * Acts as a per-row callback that keeps only categories with at least one counted item.
 */
package tv.evvodex.app

import java.util.ArrayList
import java.util.HashMap

internal class CategoryFilter(
    private val counts: HashMap<String, Int>,
    private val cats: ArrayList<Cat>,
) : (Map<String, String>) -> Unit {

    override fun invoke(m: Map<String, String>) {
        val id = m.s("category_id")
        // A category id missing from counts counts as zero, so it is skipped.
        if ((counts[id] ?: 0) > 0) cats.add(Cat(id, m.s("category_name")))
    }
}
