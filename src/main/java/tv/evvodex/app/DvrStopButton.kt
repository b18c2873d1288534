/*
 * Single button whose click calls Dvr.stop(); it takes no parameters.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable

@Composable
fun DvrStopButton() {
    Btn("Stop") { Dvr.stop() }
}
