package tv.evvodex.app

/**
 * Invoking it delegates directly to Parental.unlockNow with no arguments.
 */
internal object UnlockNowAction : () -> Unit {
    override fun invoke() {
        Parental.unlockNow()
    }
}
