/*
 * Bundles a pairing's id, secret, code and url into one value, visible only within this file.
 */
package tv.evvodex.app

private data class Pairing(val id: Int, val secret: String, val code: String, val url: String)
