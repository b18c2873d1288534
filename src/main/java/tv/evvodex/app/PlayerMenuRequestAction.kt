/*
 * Returns an action that dismisses the menu first, then passes the play request and channel to
 * Dvr.request.
 */
package tv.evvodex.app

fun PlayerMenuRequestAction(onDismiss: () -> Unit, r: PlayReq, cur: Chan): () -> Unit = {
    onDismiss()
    Dvr.request(r, cur)
}
