package tv.evvodex.app

import kotlinx.coroutines.delay

/* Runs every 15 seconds while the shell is shown: adds play time, applies or lifts the lock,
 * and warns once when 1 to 5 minutes are left today. */
suspend fun profilesUsageLoop(shell: Boolean) {
    if (!shell) return
    while (true) {
        // The 15 matches the delay below, so change both together.
        if (Player.current != null && Player.playing) Profiles.addUse(15)
        val lock = Profiles.lockReason()
        // Comparing with lockout means the stop and the navigation reset run once per new reason,
        // not on every 15-second pass.
        if (lock.isNotEmpty() && Profiles.lockout != lock) {
            Profiles.lockout = lock; Player.stop(); Nav.play = null; Profiles.picking = false
        } else if (lock.isEmpty() && Profiles.lockout.isNotEmpty()) Profiles.lockout = ""
        Ratings.liveCheck()
        val left = Profiles.minsLeft()
        if (left != null && left in 1..5 && !Profiles.warned && Player.playing) {
            Profiles.warned = true
            Nav.toast = "$left minute${if (left == 1) "" else "s"} left today"
        }
        delay(15_000)
    }
}
