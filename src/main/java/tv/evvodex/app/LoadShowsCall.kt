/*
 * Suspending block that calls Repo.loadShows and ignores the passed CoroutineScope.
 */
package tv.evvodex.app

import kotlinx.coroutines.CoroutineScope

internal class LoadShowsCall : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { Repo.loadShows() }
}
