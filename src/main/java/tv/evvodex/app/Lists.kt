package tv.evvodex.app

// Parsed and categorized snapshot: categories, items, load time, per-category
// counts and items by category.
class Lists<T>(val cats: List<Cat>, val items: List<T>, val at: Long, val counts: Map<String, Int>, val byCat: Map<String, List<T>>)
