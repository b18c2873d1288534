/*
 * Runs Disk.sweep from a suspending entry point.
 */
package tv.evvodex.app

internal suspend fun warmUpSweep() {
    Disk.sweep()
}
