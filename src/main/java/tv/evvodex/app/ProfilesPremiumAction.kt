/*
 * Shows the premium toast, then sends settings navigation to the Premium page.
 */
package tv.evvodex.app

internal object ProfilesPremiumAction : Function0<Unit> {
  override fun invoke() { Profiles.premiumToast()
      Nav.settingsPage = "Premium" }
}
