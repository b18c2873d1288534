package tv.evvodex.app

import org.json.JSONObject

/** Resets all profiles on the panel and stores the returned reset time as pf_reset. If the panel
 *  can't be reached while signed in, a toast warns that other devices keep their profiles. */
suspend fun profilesRemoveAll() {
    try {
        val r = Net.panel("profiles/reset", "POST", JSONObject()) as JSONObject
        Profiles.sp.edit().putLong("pf_reset", r.optLong("reset_at")).apply()
        // The return skips the warning toast. Any failure, including a reply that is not a
        // JSONObject, falls through to it.
        return
    } catch (e: Exception) {}
    // When signed out, the failure stays silent.
    if (!Store.token.isBlank()) Nav.toast = "Removed here. Couldn't reach the panel — other devices will keep their profiles until you try again."
}
