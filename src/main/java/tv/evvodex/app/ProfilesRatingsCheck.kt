/*
 * If shell is true, calls Ratings.liveCheck directly on the caller's thread.
 */
package tv.evvodex.app

fun profilesRatingsCheck(shell: Boolean) {
    if (!shell) return
    Ratings.liveCheck()
}
