/*
 * Builds a callback that stores the chosen string and its integer value in Parental.mins.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

fun minsAction(mins: MutableState<String>): (String) -> Unit = { v -> mins.value = v; Parental.mins = v.toInt() }
