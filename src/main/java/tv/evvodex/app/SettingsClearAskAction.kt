package tv.evvodex.app

/**
 * A single top-level lambda, so every use passes the same instance.
 */
private val settingsClearAskAction: () -> Unit = { Nav.clearAsk = true }
