/*
 * If Epg.loading is false, waits 400 ms and then requests the channel's short EPG.
 */
package tv.evvodex.app

import kotlinx.coroutines.delay

suspend fun tvGuideLoadShortEpg(c: Chan) {
    if (!Epg.loading) { delay(400); Repo.shortEpg(c) }
}
