/*
 * Builds each channel's key by prefixing its id with c, so id 7 gives "c7".
 */
package tv.evvodex.app

internal object ChanKeyMapper : Function1<Chan, Any> { override operator fun invoke(it: Chan): Any = "c${it.id}" }
