/*
 * Drops the score from a channel-score pair and returns just the channel.
 */
package tv.evvodex.app

object MatchChannelsMap : (Pair<Chan, Double>) -> Chan { override fun invoke(it: Pair<Chan, Double>): Chan = it.first }
