/*
 * Shared click handler that only sets the Nav.clearAsk flag.
 */
package tv.evvodex.app

internal val settingsClearAskAction: () -> Unit = { Nav.clearAsk = true }
