/*
 * Builds a repository section from the category and item files cached on disk under one key.
 */
package tv.evvodex.app

internal fun <T> buildFromDisk(sec: Repo.Sec<T>, k: String) =
    Repo.build(sec, Disk.file("${k}_cats"), Disk.file("${k}_items"))
