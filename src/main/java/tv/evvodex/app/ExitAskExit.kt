/*
 * Exit handler: sets Nav.exitAsk to false before running the caller's onExit.
 */
package tv.evvodex.app

internal class ExitAskExit(private val onExit: () -> Unit) : () -> Unit {
    override fun invoke() { Nav.exitAsk = false; onExit() }
}
