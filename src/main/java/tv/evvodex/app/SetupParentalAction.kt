/*
 * Starts Parental.setup and passes it ShowParentalOnToast as its callback.
 */
package tv.evvodex.app

internal object SetupParentalAction : () -> Unit {
    override fun invoke() {
        Parental.setup(ShowParentalOnToast)
    }
}
