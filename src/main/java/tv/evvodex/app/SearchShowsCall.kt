/*
 * Runs the show search with fq, bsS and ageS, and turns any exception from Find.shows into an
 * empty list.
 */
package tv.evvodex.app

import kotlinx.coroutines.CoroutineScope

internal class SearchShowsCall(private val fq: Find.Query, private val bsS: Set<String>, private val ageS: Boolean) : suspend (CoroutineScope) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope): Any? =
        runCatching { Find.shows(fq, bsS, ageS) }.getOrDefault(emptyList())
}
