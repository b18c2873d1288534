package tv.evvodex.app

/**
 * Clearing removeAllAsk closes the remove-all confirmation without removing anything.
 */
internal object ProfilesHost6 : () -> Unit {
    override fun invoke() {
        Profiles.removeAllAsk = false
    }
}
