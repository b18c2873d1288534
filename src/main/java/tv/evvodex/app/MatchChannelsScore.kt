/*
 * Scores a channel by its best token match over the sets in bt, where an empty bt gives 0.0. A
 * compacted name that contains any bc entry lifts the score to at least 0.8.
 */
package tv.evvodex.app

class MatchChannelsScore(private val bt: List<Set<String>>, private val bc: List<String>) : (Chan) -> Pair<Chan, Double> {
    override fun invoke(c: Chan): Pair<Chan, Double> {
        val set = chanTokens(c.name)
        val s = Repo.compact(c.name)
        var d = bt.map { chanScore("", set, it) }.maxOrNull() ?: 0.0
        if (d < 0.8 && bc.any { s.contains(it) }) d = 0.8
        return Pair(c, d)
    }
}
