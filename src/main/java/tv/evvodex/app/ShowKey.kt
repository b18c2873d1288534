/*
 * Builds a show's list key as "s" plus its id, so id 42 gives "s42".
 */
package tv.evvodex.app

internal object ShowKey : (Show) -> Any {
    override fun invoke(s: Show): Any = "s${s.id}"
}
