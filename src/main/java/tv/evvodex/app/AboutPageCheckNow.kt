/*
 * Stateless callback that starts an update check by calling Updater.check with false.
 */
package tv.evvodex.app

object AboutPageCheckNow : () -> kotlin.Unit {
  override fun invoke() {
    Updater.check(false)
  }
}
