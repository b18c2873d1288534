package tv.evvodex.app

/**
 * Recently viewed ids per kind ("live", "show", ...), most recent first, stored per system and
 * profile as a comma-separated string under "hist_" (a key Sync carries). Changes bump
 * Nav.histVer so the recent rows rebuild.
 */
private const val HIST_MAX = 50

private fun histKey(kind: String) = "hist_${kind}_${Repo.sys?.id ?: ""}${Profiles.sfx}"

private fun putHistory(kind: String, ids: List<Int>) {
    Store.sp.edit().putString(histKey(kind), ids.joinToString(",")).apply()
    Nav.histVer++
}

fun history(kind: String): List<Int> =
    (Store.sp.getString(histKey(kind), "") ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }

/** Moves the id to the front, keeping at most 50. */
fun addHistory(kind: String, id: Int) {
    putHistory(kind, (listOf(id) + history(kind).filter { it != id }).take(HIST_MAX))
}

fun removeHistory(kind: String, id: Int) {
    putHistory(kind, history(kind).filter { it != id })
}

/** Removes the entry at position [index] of history(kind); an index out of range does nothing. */
fun removeFromHistory(kind: String, index: Int) {
    val h = history(kind)
    if (index in h.indices) putHistory(kind, h.filterIndexed { i, _ -> i != index })
}

fun clearHistory(kind: String) {
    putHistory(kind, emptyList())
}
