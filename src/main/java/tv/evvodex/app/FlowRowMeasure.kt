package tv.evvodex.app

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Wrapping row: places children left-to-right and wraps onto a new line when they
// exceed the available width.
internal object FlowRowMeasure : MeasurePolicy {
  override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
    val spacing = 8.dp.roundToPx()
    // Measure children loosely (natural size); positioning is done manually.
    val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
    val pos = ArrayList<Pair<Int, Int>>()
    var x = 0; var y = 0; var rowH = 0
    for (p in placeables) {
      // The x > 0 test puts a child wider than maxWidth alone on its row instead of leaving an
      // empty row.
      if (x > 0 && x + p.width > constraints.maxWidth) { y += rowH + spacing; x = 0; rowH = 0 }
      pos.add(x to y)
      x += p.width + spacing
      rowH = maxOf(rowH, p.height)
    }
    // Always fills maxWidth, so the incoming width must be bounded.
    val width = constraints.maxWidth
    // Rows 40 and 30 high with 8 px spacing give 40 + 8 + 30 = 78.
    val height = y + rowH
    return layout(width, height, emptyMap(), FlowRowPlacer(placeables, pos))
  }
}
