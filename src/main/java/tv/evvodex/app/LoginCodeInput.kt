/*
 * Normalizes typed login code into code: uppercased with Locale.ROOT, keeping only letters, digits
 * and hyphens, at most 22 characters.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class LoginCodeInput(
    private val code: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(v: String) {
        code.value = v.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '-' }.take(22)
    }
}
