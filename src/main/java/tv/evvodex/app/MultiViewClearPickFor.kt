/*
 * Sets Multi.pickFor to -1 each time this no-argument callback runs.
 */
package tv.evvodex.app

internal object MultiViewClearPickFor : () -> Unit {
    override fun invoke() {
        Multi.pickFor = -1
    }
}
