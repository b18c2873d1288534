/*
 * Runs the movie search with fq, bsV and ageV, and turns any exception from Find.movies into an
 * empty list.
 */
package tv.evvodex.app

import kotlinx.coroutines.CoroutineScope

internal class SearchMoviesCall(private val fq: Find.Query, private val bsV: Set<String>, private val ageV: Boolean) : suspend (CoroutineScope) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope): Any? =
        runCatching { Find.movies(fq, bsV, ageV) }.getOrDefault(emptyList())
}
