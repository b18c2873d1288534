/*
 * Lazy-list key mapper that ignores the index and uses the channel id.
 */
package tv.evvodex.app

import kotlin.jvm.internal.Lambda

internal object TvGuideChanIdMapper : Lambda<Any>(2), Function2<Int, Chan, Any> {
    override fun invoke(i: Int, c: Chan): Any = c.id
}
