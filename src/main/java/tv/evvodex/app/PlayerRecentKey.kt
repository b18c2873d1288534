/*
 * Keys each recent Chan by its id, ignoring the index; callers share INSTANCE.
 */
package tv.evvodex.app

internal class PlayerRecentKey public constructor() : Function2<Int, Chan, Any> {
    override fun invoke(i: Int, c: Chan): Any {
      return c.id
    }

    companion object {
      @JvmField
      val INSTANCE: PlayerRecentKey = PlayerRecentKey()
    }
}
