/*
 * Suspending wrapper that returns the Long from Disk.size() unchanged.
 */
package tv.evvodex.app

suspend fun playbackDiskSize(): Long = Disk.size()
