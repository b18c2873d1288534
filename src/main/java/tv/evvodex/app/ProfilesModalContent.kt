/*
 * Full-screen modal layer: a backdrop fills the parent Box, and Profiles.PickerBody is centred on
 * it with true and ProfileRequest.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun BoxScope.ProfilesModalContent() {
    Box(Modifier.fillMaxSize().ampBackdrop(), Alignment.Center) {
        Profiles.PickerBody(true, ProfileRequest)
    }
}
