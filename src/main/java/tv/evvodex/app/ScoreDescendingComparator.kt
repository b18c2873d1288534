/*
 * Orders channel-score pairs from highest score to lowest by comparing the arguments in reverse.
 */
package tv.evvodex.app

class ScoreDescendingComparator : Comparator<Pair<Chan, Double>> { override fun compare(o: Pair<Chan, Double>, o1: Pair<Chan, Double>): Int = compareValues(o1.second, o.second) }
