/*
 * Sort key returning each profile's t value, compared by its natural ordering.
 */
package tv.evvodex.app

private val ReloadTimestampSelector: (Profile) -> Comparable<*> = { it.t }
