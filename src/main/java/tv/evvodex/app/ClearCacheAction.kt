/*
 * Confirm handler: sets Nav.clearAsk to false, shows a progress toast, then calls Repo.clearCache
 * with ClearAskToast, which may later replace that toast.
 */
package tv.evvodex.app

internal object ClearCacheAction : () -> Unit {
    override fun invoke() { Nav.clearAsk = false; Nav.toast = "Clearing cache…"; Repo.clearCache(ClearAskToast) }
}
