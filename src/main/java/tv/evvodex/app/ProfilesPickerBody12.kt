package tv.evvodex.app

internal object ProfilesPickerBody12 : () -> Unit {
    override fun invoke() {
        // Closes the picker without changing the current profile.
        Profiles.picking = false
    }
}
