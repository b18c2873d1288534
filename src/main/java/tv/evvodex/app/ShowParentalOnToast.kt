/*
 * When invoked, sets Nav.toast to a fixed parental-PIN-on message.
 */
package tv.evvodex.app

internal object ShowParentalOnToast : () -> Unit {
    override fun invoke() {
        Nav.toast = "Parental PIN is on"
    }
}
