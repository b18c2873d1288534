/*
 * Stateless callback that hands off to Updater.openPrompt; UpdateSection uses it for its install
 * button.
 */
package tv.evvodex.app

object AboutPageOpenPrompt : () -> kotlin.Unit {
  override fun invoke() {
    Updater.openPrompt()
  }
}
