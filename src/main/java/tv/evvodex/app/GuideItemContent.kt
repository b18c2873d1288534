/*
 * Renders one guide row in a lazy list. invoke takes an index into items, starts that channel's
 * short-EPG load, and builds a GridRow. The GridRow gets a focus requester, a key handler, and
 * focus, hover, favourite and click callbacks. The shared MutableState values (view start, current
 * time, EPG tick, category, focus and hover requests) are held here, so every row reads and writes
 * the same objects.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope

internal class GuideItemContent(private val items: List<Chan>, private val rowFr: HashMap<Int, FocusRequester>, private val viewStart: MutableState<Long>, private val curT: MutableState<Long>, private val epgTick: MutableState<Int>, private val list: List<Chan>, private val key: LongArray, private val jump: MutableState<Boolean>, private val scope: CoroutineScope, private val catKeys: List<String>, private val catLs: LazyListState, private val cat: MutableState<String>, private val focused: MutableState<Chan?>, private val focReq: MutableState<Pair<Chan, Float>?>, private val hovReq: MutableState<Pair<Chan, Float>?>) { @Composable operator fun invoke(itemScope: LazyItemScope, left: Int) { val c = items[left]
                // Keyed on the channel id and Epg.loading, so the load restarts when the slot gets
                // another channel or the loading flag changes.
                LaunchedEffect(c.id, Epg.loading) { tvGuideLoadShortEpg(c) }
                // One focus requester per channel id, kept in rowFr.
                val rowF = rowFr.getOrPut(c.id) { FocusRequester() }
                // True only when Nav's live id matches this channel and the player's current item
                // is live.
                val isCur =
                    Nav.liveId == c.id && Player.current?.live == true
                // left + 1 turns index 0 into 1, and curT goes as null unless above zero. The
                // remember(c) callbacks survive recomposition, but GuideClickRow is rebuilt each
                // time with the latest isCur.
                GridRow(
                    left + 1, c,
                    viewStart.value, curT.value.takeIf { it > 0 },
                    epgTick.value,
                    Modifier
                        .focusRequester(rowF)
                        .onPreviewKeyEvent(
                            TvGuideKeyHandler(
                                c, list, key, jump, curT, viewStart, scope,
                                catKeys, catLs, cat
                            )
                        ),
                    isCur,
                    remember(c) { TvGuideFocusCallback(c, focused, focReq) },
                    remember(c) { GuideHoverRequest(c, hovReq) },
                    remember(c) { GuideFavToast(c) },
                    GuideClickRow(c, isCur, list, curT, scope),
                )
            } }
