package tv.evvodex.app

import androidx.compose.runtime.MutableState

/** Channel search for an event; a blank query with no hits falls back to the first channels. */
fun searchResults(ev: SportEv, q: MutableState<String>): List<Hit> = runCatching {
    val qq = q.value
    // Date.time is milliseconds, so this gives epoch seconds; an unparseable start passes null.
    val s = parseIso(ev.start)?.let { it.time / 1000 }
    val r = searchChannels(qq, s)
    // Only a blank query falls back; a non-blank query without hits stays empty.
    r.ifEmpty { if (qq.isBlank()) Repo.channels.take(80).map { Hit(it, "") } else emptyList() }
}.getOrElse { emptyList() }
