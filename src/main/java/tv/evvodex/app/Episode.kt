/*
 * Holds one episode's numbers, title and details as read-only values.
 */
package tv.evvodex.app

/**
 * Two episodes are equal only when all eight fields match.
 */
data class Episode(val id:Int, val season:Int, val num:Int, val title:String, val ext:String, val plot:String, val icon:String, val durationMin:Int)
