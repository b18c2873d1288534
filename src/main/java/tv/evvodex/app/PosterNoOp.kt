/*
 * One shared do-nothing click handler, reused wherever a callback is required.
 */
package tv.evvodex.app

internal val PosterNoOp: () -> Unit = {}
