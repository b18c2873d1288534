package tv.evvodex.app

/**
 * Shared click handler that does nothing when invoked.
 */
private val ChannelPickerNoop = {}
