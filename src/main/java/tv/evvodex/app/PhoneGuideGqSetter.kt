package tv.evvodex.app

// Stores the phone guide's text input in Nav.gq.
object PhoneGuideGqSetter : Function1<String, Unit> {
    /**
     * Replaces the stored query on every input change, untrimmed.
     */
    override operator fun invoke(it: String): Unit { Nav.gq = it }
}
