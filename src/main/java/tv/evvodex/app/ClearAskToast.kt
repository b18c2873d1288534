/*
 * Message callback for Repo.clearCache; it stores each message it receives in Nav.toast.
 */
package tv.evvodex.app

internal object ClearAskToast : (String) -> Unit { override fun invoke(it: String) { Nav.toast = it } }
