package tv.evvodex.app

internal object ProfilesAskPrompt4 : () -> Unit {
override fun invoke() {
// Dismisses the prompt without changing askAtStart.
Profiles.askPrompt = false
}
}
