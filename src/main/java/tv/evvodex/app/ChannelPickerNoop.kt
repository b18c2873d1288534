/*
 * A lambda that takes no arguments, does nothing and returns Unit.
 */
package tv.evvodex.app

internal val ChannelPickerNoop = {}
