/*
 * Maps each SportEv to its id, returned typed as Any.
 */
package tv.evvodex.app

internal object SportEvIdSelector : (SportEv) -> Any {
    override fun invoke(it: SportEv): Any = it.id
}
