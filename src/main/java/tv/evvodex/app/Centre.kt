package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls a lazy list so the item at [index] sits in the middle of the viewport, using the
 * laid-out size of that item (or of the first visible one when it is not laid out yet).
 */
suspend fun centre(ls: LazyListState, index: Int, animate: Boolean = true) {
    val info = ls.layoutInfo
    val size = (info.visibleItemsInfo.firstOrNull { it.index == index } ?: info.visibleItemsInfo.firstOrNull())?.size ?: 0
    val offset = -((info.viewportEndOffset - info.viewportStartOffset - size) / 2).coerceAtLeast(0)
    if (animate) ls.animateScrollToItem(index, offset) else ls.scrollToItem(index, offset)
}
