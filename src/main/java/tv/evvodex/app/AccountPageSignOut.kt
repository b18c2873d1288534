/*
 * Callback that only sets Nav.signOutAsk to true and does nothing else.
 */
package tv.evvodex.app

internal object AccountPageSignOut : () -> kotlin.Unit {
  override fun invoke() {
    Nav.signOutAsk = true
  }
}
