package tv.evvodex.app

import F.Z_2
import F.u_2

import Y3.s_2

object BugReport {
    /**
     * The recipient follows toDeveloper, so both always agree.
     */
    fun recipient(): String =
        if (toDeveloper()) "the Lumen Player developers"
        else "your provider (${Cfg.name})"

    /**
     * Each property reads and writes its state holder, so readers of the state see changes.
     */
    private val openState = u_2.M(false, Z_2.y)
    private val detailState = u_2.M("", Z_2.y)
    private val featureState = u_2.M(false, Z_2.y)

    var open: Boolean
        get() = openState.value
        set(value) { openState.value = value }
    var detail: String
        get() = detailState.value
        set(value) { detailState.value = value }
    var feature: Boolean
        get() = featureState.value
        set(value) { featureState.value = value }

    fun available(): Boolean = Repo.feature("bug_report")

    fun featureAvailable(): Boolean = Repo.feature("feature_request")

    /**
     * Detail and the feature flag are reset on every open, so values from earlier opens never
     * carry over.
     */
    fun show(context: String = "") { detail = context; feature = false; open = true }
    fun showFeature() { detail = ""; feature = true; open = true }
    fun close() { open = false }

    fun toDeveloper() = Store.own || s_2.i0(Cfg.panel)
}
