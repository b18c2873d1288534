/*
 * Clears the delete question, then deletes the held profile and toasts its name.
 */
package tv.evvodex.app

internal class DeleteProfileConfirmAction(
    private val d: Profile,
) : () -> Unit {
    override fun invoke() {
        Profiles.deleteAsk = null
        Profiles.delete(d.id); Nav.toast = d.name + " deleted"
    }
}
