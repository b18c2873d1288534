/*
 * Holds a system's id and name, plus nullable live, vod and series numbers.
 */
package tv.evvodex.app

data class Sys(val id: String, val name: String, val live: Int?, val vod: Int?, val series: Int?)
