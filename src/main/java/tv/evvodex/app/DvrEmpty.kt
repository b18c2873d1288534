/*
 * Composable with an empty body, so it draws nothing on screen.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable

@Composable
fun DvrEmpty() { }
