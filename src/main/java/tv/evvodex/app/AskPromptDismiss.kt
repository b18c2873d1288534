/*
 * Clears Profiles.askPrompt, closing the prompt without touching the ask-at-start setting.
 */
package tv.evvodex.app

internal object AskPromptDismiss : () -> Unit {
override fun invoke() {
Profiles.askPrompt = false
}
}
