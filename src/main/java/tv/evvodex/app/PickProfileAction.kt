/*
 * Binds one profile to a pick callback so it can run without arguments.
 */
package tv.evvodex.app

internal class PickProfileAction(
    private val onPick: (Profile) -> Unit,
    private val p: Profile,
) : () -> Unit {
    override fun invoke() {
        onPick(p)
    }
}
