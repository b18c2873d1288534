package tv.evvodex.app

private object ProfilesPinDialog1 : () -> Unit {
    override fun invoke() {
        // Clearing pinFor closes the PIN dialog without switching.
        Profiles.pinFor = null
    }
}
