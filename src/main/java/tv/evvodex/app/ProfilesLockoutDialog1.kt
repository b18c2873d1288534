package tv.evvodex.app

internal object ProfilesLockoutDialog1 : () -> Unit {
    /**
     * Does nothing, so dismissing the dialog leaves the lockout in place.
     */
    override fun invoke() {}
}
