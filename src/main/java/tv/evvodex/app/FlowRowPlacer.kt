package tv.evvodex.app

internal class FlowRowPlacer(
  private val ps: kotlin.collections.List<androidx.compose.ui.layout.Placeable>,
  private val pos: kotlin.collections.ArrayList<kotlin.Pair<kotlin.Int, kotlin.Int>>,
) : (androidx.compose.ui.layout.Placeable.PlacementScope) -> kotlin.Unit {
  /**
   * pos needs one entry per placeable, in the same order, or indexing throws.
   */
  override fun invoke(scope: androidx.compose.ui.layout.Placeable.PlacementScope) {
    ps.forEachIndexed { i, p -> scope.run { p.place(pos[i].first, pos[i].second) } }
  }
}
