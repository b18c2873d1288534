/*
 * Holds a Vod title's descriptive details as immutable values.
 */
package tv.evvodex.app

/**
 * Here year is a String, unlike the nullable Int in Vod.
 */
data class VodInfo(val plot: String, val cast: String, val director: String, val genre: String, val duration: String, val backdrop: String, val year: String, val rating: Double, val trailer: String)
