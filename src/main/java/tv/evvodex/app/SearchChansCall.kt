/*
 * Runs the channel search with fq and bsL and returns an empty list if Find.chans throws.
 */
package tv.evvodex.app

import kotlinx.coroutines.CoroutineScope

internal class SearchChansCall(private val fq: Find.Query, private val bsL: Set<String>) : suspend (CoroutineScope) -> Any? {
    override suspend operator fun invoke(scope: CoroutineScope): Any? =
        runCatching { Find.chans(fq, bsL) }.getOrDefault(emptyList())
}
