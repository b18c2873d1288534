/*
 * Key function that ignores the index and returns the item string itself.
 */
package tv.evvodex.app

internal object ItemKeyIdentity : (Int, String) -> Any {
    override fun invoke(i: Int, k: String): Any = k
}
