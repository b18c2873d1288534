package tv.evvodex.app

/** Runs the profile state check when the picker begins. */
suspend fun profilesBeginCheck() {
    // This function suspends, so it must be called from a coroutine.
    Profiles.checkState()
}
