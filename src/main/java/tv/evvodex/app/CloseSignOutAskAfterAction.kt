package tv.evvodex.app

internal object CloseSignOutAskAfterAction : Function0<Unit> {
    /**
     * Identical body to CloseSignOutAskAction: only sets Nav.signOutAsk to false.
     */
    override fun invoke() = run { Nav.signOutAsk = false }
}
