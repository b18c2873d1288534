package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class CatToggleClick(private val profile: Profile, private val on: Boolean, private val cat: Cat, private val secState: MutableState<String>, private val tickState: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        val s = Profiles.allowSet(profile.id, getSec(secState))
        // on means the category is currently allowed, so a click removes it and otherwise adds it.
        if (on) s.remove(cat.id) else s.add(cat.id)
        Profiles.setAllow(profile.id, getSec(secState), s)
        setTick(tickState, getTick(tickState) + 1)
    }
}
