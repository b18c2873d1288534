package tv.evvodex.app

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
