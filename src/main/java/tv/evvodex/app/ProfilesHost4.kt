package tv.evvodex.app

object ProfilesHost4 : () -> Unit {
override fun invoke() {
// Only clears picking, and no other state is touched.
Profiles.picking = false
}
}
