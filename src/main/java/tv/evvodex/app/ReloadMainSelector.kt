/*
 * Sort key where main profiles yield false, so they sort first ascending.
 */
package tv.evvodex.app

private val ReloadMainSelector: (Profile) -> Comparable<*> = { !it.main }
