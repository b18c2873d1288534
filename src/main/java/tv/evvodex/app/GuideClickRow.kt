package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// One click handler for the whole row.
internal class GuideClickRow(private val c: Chan, private val live: Boolean, private val list: List<Chan>, private val curT: MutableState<Long>, private val scope: CoroutineScope) : () -> Unit { override fun invoke() { tvGuideClickRow(list, curT, scope, c, live) } }
