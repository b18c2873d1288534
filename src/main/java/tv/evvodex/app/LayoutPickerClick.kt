/*
 * Click handler that picks the layout when ok, and otherwise toasts its label and note.
 */
package tv.evvodex.app

internal class LayoutPickerClick(
    private val ok: Boolean,
    private val onPick: (Lay) -> Unit,
    private val lay: Lay,
    private val note: String,
) : () -> Unit {
    override fun invoke() {
        if (ok) onPick(lay) else Nav.toast = "${lay.label} $note"
    }
}
