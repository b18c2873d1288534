/*
 * Key selector that maps a Trend to its rank value.
 */
package tv.evvodex.app

internal object TrendRankKey : (Trend) -> Any {
  override fun invoke(p1: Trend): Any =
    p1.rank
}
