package tv.evvodex.app

internal object ProfilesAskPrompt5121 : () -> Unit {
override fun invoke() {
// Turns on the start-up picker, then closes the prompt.
Profiles.setAskAtStart(true); Profiles.askPrompt = false
}
}
