package tv.evvodex.app

/**
 * Has the same effect as SettingsSignOutPromptFirst and only sets the flag.
 */
internal object SettingsSignOutPromptSecond : Function0<Unit> {
    override operator fun invoke() {
        Nav.signOutAsk = true
    }
}
