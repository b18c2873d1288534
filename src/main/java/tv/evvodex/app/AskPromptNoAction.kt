/*
 * Clears Profiles.askPrompt only, so the ask-at-start setting stays unchanged.
 */
package tv.evvodex.app

internal object AskPromptNoAction : () -> Unit {
override fun invoke() {
Profiles.askPrompt = false
}
}
