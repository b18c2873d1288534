/*
 * Offers a full/teen/kids segmented choice that rewrites the profile through asPreset.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PresetPicker(canKids: Boolean, p: MutableState<Profile>) {
    val opts = listOf("full" to "Full", "teen" to "Teen", "kids" to "Kids")
    // A custom profile matches none of the presets
    val sel = p.value.preset.let { if (it == "custom") "" else it }
    // Full always applies; teen or kids without canKids only calls premiumToast and does not
    // assign the profile.
    Seg(opts, sel, { k -> if (k == "full" || canKids) p.value = p.value.asPreset(k) else Profiles.premiumToast() })
}
