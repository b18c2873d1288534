/*
 * Holds a title, description, Long start and end, and ra (default -1).
 */
package tv.evvodex.app

data class Prog(
  val title: String,
  val desc: String,
  val start: Long,
  val end: Long,
  val ra: Int = -1,
)
