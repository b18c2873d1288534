/*
 * Key selector that maps a Cat to its id value.
 */
package tv.evvodex.app

internal object VodCatIdKey : (Cat) -> Any {
  override fun invoke(p1: Cat): Any =
    p1.id
}
