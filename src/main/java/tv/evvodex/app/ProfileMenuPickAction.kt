package tv.evvodex.app

// Opens the profile picker.
val ProfileMenuPickAction: () -> Unit = { Profiles.picking = true }
