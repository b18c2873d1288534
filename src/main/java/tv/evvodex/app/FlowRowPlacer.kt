/*
 * Placement step for FlowRowMeasure that places each child at the offset computed for the same
 * index, so ps and pos must match in order and length.
 */
package tv.evvodex.app

import androidx.compose.ui.layout.Placeable

internal class FlowRowPlacer(
  private val ps: List<Placeable>,
  private val pos: ArrayList<Pair<Int, Int>>,
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(scope: Placeable.PlacementScope) {
    ps.forEachIndexed { i, p -> scope.run { p.place(pos[i].first, pos[i].second) } }
  }
}
