/*
 * Turns ask-at-start on first, then clears Profiles.askPrompt to close the prompt.
 */
package tv.evvodex.app

internal object AskPromptYesAction : () -> Unit {
override fun invoke() {
Profiles.setAskAtStart(true); Profiles.askPrompt = false
}
}
