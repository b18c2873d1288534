/*
 * Plain holder pairing a channel with a why string, compared by identity.
 */
package tv.evvodex.app

class Hit(val c: Chan, val why: String)
