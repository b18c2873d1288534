package tv.evvodex.app

/** Coroutine body that resumes the last watched channel via the shared launcher. */
internal suspend fun startLastChannel() { launchLastChannel() }
