/*
 * Waits 400, then fetches a channel's short guide, unless Epg is loading.
 */
package tv.evvodex.app

import kotlinx.coroutines.delay

suspend fun phoneGuideLoadChannel(chan: Chan) {
            if (Epg.loading) return
            delay(400)
            Repo.shortEpg(chan)
}
