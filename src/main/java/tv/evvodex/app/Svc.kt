/*
 * Holds one service's servers, backup servers, EPG URL, credentials and flags for live, vod and
 * series content.
 */
package tv.evvodex.app

data class Svc(
  val id: Int,
  val label: String,
  val server: String,
  val backups: List<String>,
  val epgUrl: String,
  val user: String,
  val pass: String,
  val live: Boolean,
  val vod: Boolean,
  val series: Boolean,
)
