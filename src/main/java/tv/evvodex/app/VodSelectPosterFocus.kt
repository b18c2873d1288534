package tv.evvodex.app

import androidx.compose.runtime.MutableState

// Marks the poster as highlighted and remembers its grid position.
internal class VodSelectPosterFocus(
    private val item: Item,
    private val row: Int,
    private val cols: Int,
    private val col: Int,
    private val hiDelegate: MutableState<Any?>,
    private val focusIdxDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        hiDelegate.value = item
        // Linear grid index. For example, row 2 with 5 columns at column 3 gives 13. This assumes
        // every earlier row holds exactly cols items.
        focusIdxDelegate.value = row * cols + col
    }
}
