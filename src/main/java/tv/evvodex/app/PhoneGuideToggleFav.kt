/*
 * Action that calls Repo.toggleFavToast for the captured channel.
 */
package tv.evvodex.app

class PhoneGuideToggleFav(private val chan: Chan) : () -> Unit {
    override fun invoke() {
        Repo.toggleFavToast(chan)
    }
}
