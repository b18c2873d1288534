package tv.evvodex.app

private object ProfilesLockoutDialog1 : () -> Unit {
    /**
     * Does nothing, so dismissing the dialog leaves the lockout in place.
     */
    override fun invoke() {}
}
