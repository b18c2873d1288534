/*
 * A callback that does nothing, for menu actions that need an onDismiss but have nothing to close.
 */
package tv.evvodex.app

val PlayerMenuDismiss: () -> Unit = {}
