/*
 * Click action that only raises Nav.signOutAsk; it does not sign out itself.
 */
package tv.evvodex.app

internal object SettingsSignOutTvAction : Function0<Unit> {
    override operator fun invoke() {
        Nav.signOutAsk = true
    }
}
