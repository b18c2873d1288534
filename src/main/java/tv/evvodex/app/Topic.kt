/*
 * Plain holder of eleven read-only fields; equality is by identity, not by contents.
 */
package tv.evvodex.app

class Topic(val id: String, val title: String, val sub: String, val glyph: String, val color: String, val cat: String, val secs: Int, val rev: String, val tryLabel: String, val tryAction: String, val custom: Boolean)
