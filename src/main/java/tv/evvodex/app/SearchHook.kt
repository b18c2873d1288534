package tv.evvodex.app

/** A screen's search state: the hint text and a getter and setter for the query. */
class SearchHook(
    val hint: String,
    val get: () -> String,
    val set: (String) -> Unit,
)
