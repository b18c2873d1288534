package tv.evvodex.app

import androidx.compose.runtime.MutableState

// Entering sets the hovered channel and position; leaving clears the hover
// only while this channel is still the hovered one.
internal class GuideHoverRequest(private val c: Chan, private val hovReq: MutableState<Pair<Chan, Float>?>) : (Boolean, Float) -> Unit { override fun invoke(hovered: Boolean, pos: Float) {
        hovReq.value = when {
            hovered                         -> Pair(c, pos)
            // Ids are compared, not objects, so another Chan instance with the same id still
            // counts as hovered.
            hovReq.value?.first?.id == c.id -> null
            else                            -> hovReq.value
        }
    } }
