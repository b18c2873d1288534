package tv.evvodex.app

/**
 * Has the same effect as SettingsSignOutTvAction and only sets the flag.
 */
internal object SettingsSignOutPhoneAction : Function0<Unit> {
    override operator fun invoke() {
        Nav.signOutAsk = true
    }
}
