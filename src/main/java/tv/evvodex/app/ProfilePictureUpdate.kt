package tv.evvodex.app

/**
 * Returns a copy with the picture shape set to v. Every other field is unchanged.
 */
class ProfilePictureUpdate(private val v: Int) : (Profile) -> Profile {
  override fun invoke(it: Profile) = it.copy(pic = v)
}
