package tv.evvodex.app

import kotlinx.coroutines.coroutineScope

suspend fun fetchFilesCoroutine(k: String, x: Xtream, sec: Repo.Sec<*>) {
    val catsFile = Disk.file(k + "_cats")
    val itemsFile = Disk.file(k + "_items")
    val catsNewFile = Disk.file(k + "_cats_new")
    val itemsNewFile = Disk.file(k + "_items_new")
    // Both downloads go to the _new files, so a failed one leaves the saved lists as they were.
    coroutineScope { fetchFiles(x, sec, catsNewFile, itemsNewFile) }

    // A new items file that was never written (lastModified 0), while the old one holds over 40
    // bytes, counts as an empty reply and keeps the old cache.
    if (itemsNewFile.lastModified() == 0L && itemsFile.exists() && itemsFile.length() > 40L) {
        catsNewFile.delete()
        itemsNewFile.delete()
        throw ApiErr("The provider sent an empty list.")
    }

    // If rename fails, fall back to copying, then delete the new file.
    if (!catsNewFile.renameTo(catsFile)) {
        catsNewFile.copyTo(catsFile, overwrite = true)
        catsNewFile.delete()
    }
    if (!itemsNewFile.renameTo(itemsFile)) {
        itemsNewFile.copyTo(itemsFile, overwrite = true)
        itemsNewFile.delete()
    }
}
