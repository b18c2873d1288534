package tv.evvodex.app

// Parsed and categorized snapshot: categories, items, load time, per-category
// counts and items by category.
class Lists<T>(val cats: List<Cat>, val items: List<T>, val at: Long, val counts: Map<String, Int>, val byCat: Map<String, List<T>>)

fun Map<String, String>.s(k: String): String = this[k] ?: ""
fun Map<String, String>.d(k: String): Double = this[k]?.toDoubleOrNull() ?: 0.0
/**
 * Parses via Double, so "12.9" yields 12.
 */
fun Map<String, String>.l(k: String): Long = this[k]?.toDoubleOrNull()?.toLong() ?: 0
/**
 * Null, not zero, when missing or unparseable.
 */
fun Map<String, String>.i(k: String): Int? = this[k]?.toDoubleOrNull()?.toInt()
