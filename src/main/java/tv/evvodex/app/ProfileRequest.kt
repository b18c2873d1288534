/*
 * Function object that forwards each Profile it receives to Profiles.request.
 */
package tv.evvodex.app

internal object ProfileRequest : (Profile) -> Unit {
  override fun invoke(p: Profile) {
    Profiles.request(p)
  }
}
