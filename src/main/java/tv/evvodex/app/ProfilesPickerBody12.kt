package tv.evvodex.app

private object ProfilesPickerBody12 : () -> Unit {
    override fun invoke() {
        // Closes the picker without changing the current profile.
        Profiles.picking = false
    }
}
