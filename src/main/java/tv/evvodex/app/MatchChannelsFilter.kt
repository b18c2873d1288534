/*
 * Keeps a channel-score pair only when its score is at least 0.6.
 */
package tv.evvodex.app

object MatchChannelsFilter : (Pair<Chan, Double>) -> Boolean { override fun invoke(it: Pair<Chan, Double>): Boolean = it.second >= 0.6 }
