/*
 * Wraps findChannels so that any thrown exception yields an empty list.
 */
package tv.evvodex.app

fun loadChannels(ev: SportEv): List<Hit> = runCatching { findChannels(ev) }.getOrElse { emptyList() }
