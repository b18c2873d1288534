/*
 * Holds a callback that takes no arguments and does nothing when invoked.
 */
package tv.evvodex.app

private val EmptyRequestAction: () -> Unit = { }
