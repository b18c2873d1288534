/*
 * Returns an action that dismisses the menu first, then calls Dvr.stop.
 */
package tv.evvodex.app

fun PlayerMenuStopAction(onDismiss: () -> Unit): () -> Unit = {
    onDismiss()
    Dvr.stop()
}
