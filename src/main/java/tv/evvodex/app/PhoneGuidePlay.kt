/*
 * Click action that starts the channel with its zap list.
 */
package tv.evvodex.app

class PhoneGuidePlay(private val list: List<Chan>, private val chan: Chan) : () -> Unit {
    override fun invoke() {
        playChannel(list, chan)
    }
}
