package tv.evvodex.app

internal object ProfilesPinDialog1 : () -> Unit {
    override fun invoke() {
        // Clearing pinFor closes the PIN dialog without switching.
        Profiles.pinFor = null
    }
}
