package tv.evvodex.app

import androidx.compose.runtime.MutableState

/**
 * Example: "ab12-cd34-ef56-gh" is stored as "AB12-CD34-EF56", 14 characters.
 */
internal class PremiumKeyInput(private val key: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(p1: String) {
        // Stores the key upper-cased and cut to 14 characters
        key.value = p1.uppercase().take(14)
    }
}
