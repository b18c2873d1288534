/*
 * Builds the centred body of the dialog shown for a title that isn't available, drawn inside a
 * Column scope. The headline is the given text when the config has a request message, and
 * otherwise a generic sentence naming the title. Optional blocks follow: an explanation, a contact
 * line, the request status, the last message and the playlist badge. A button row comes next,
 * where the request button hands its work to NotAvailableRequestAction and shares the state and
 * msg holders read here, so the text recomposes if they change.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * scope, kind and sent are never read here and are only passed on to the request action, while
 * state and msg are both rendered and passed on.
 */
internal class NotAvailableContent(
	private val cfg: JSONObject?,
	private val t: Trend,
	private val text: String,
	private val contact: String,
	private val already: Boolean,
	private val plName: String,
	private val prov: String,
	private val host: String,
	private val state: MutableState<String>,
	private val msg: MutableState<String>,
	private val canReq: Boolean,
	private val firstFr: FocusRequester,
	private val close: () -> Unit,
	private val scope: CoroutineScope,
	private val kind: String,
	private val sent: MutableState<Boolean>,
) {
	@Composable
	fun ColumnScope.Content() {
		val fill = Modifier.fillMaxWidth(1f)
		val ctx = this@NotAvailableContent.cfg
		var headline = this@NotAvailableContent.text
		androidx.compose.foundation.layout.Column(modifier = fill, horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
			// With a null cfg the lookup is skipped and headerMessage is null, so the generic
			// headline is used; a present message keeps text as the headline and doesn't replace
			// it.
			val headerMessage = ctx?.let { c -> str(c, "request_message") }
			// Without a configured request message, fall back to a generic headline
			if (headerMessage == null || headerMessage.isBlank()) { 
                // For a title "Dune" this gives "“Dune” isn’t available in this app yet."
                headline = "\u201c" + this@NotAvailableContent.t.title + "\u201d isn\u2019t available in this app yet."
            }
			IconTile(Ic.info, ThemeColors.warn, Color(0x26FFB020), 56, 16, Color(0x55FFB020))
			Spacer(Modifier.height(14.dp))
			Txt(headline, 19.sp, ThemeColors.text, androidx.compose.ui.text.font.FontWeight.Bold, lineHeight = 24.sp, align = androidx.compose.ui.text.style.TextAlign.Center)
			Spacer(Modifier.height(8.dp))
			// This repeats the same lookup, so the fixed explanation below appears only when there
			// is no non-blank request message, matching the headline fallback.
			val hintMessage = if (ctx != null) str(ctx, "request_message") else null
			if (hintMessage == null || hintMessage.isBlank()) {
				Txt(
                    "It isn\u2019t part of your provider\u2019s library right now. You can ask them to add it \u2014 requests go straight to their dashboard.", 
                    12.sp, 
                    ThemeColors.muted, 
                    lineHeight = 18.sp, 
                    align = androidx.compose.ui.text.style.TextAlign.Center)
			}
			// The contact line is skipped when it is blank, which includes strings that are only
			// whitespace.
			if (!this@NotAvailableContent.contact.isBlank()) {
				Spacer(Modifier.height(6.dp))
				Txt(
                    this@NotAvailableContent.contact, 
                    12.sp, 
                    ThemeColors.cyan, 
                    androidx.compose.ui.text.font.FontWeight.SemiBold, 
                    align = androidx.compose.ui.text.style.TextAlign.Center)
			}
			// The status shows when already is true or the state is "added"; for example, already
			// true with "confirmed" picks the second text, while already false with "confirmed"
			// shows nothing.
			if (this@NotAvailableContent.already || this@NotAvailableContent.state.value == "added") {
				Spacer(Modifier.height(10.dp))
				Txt(
					if (this@NotAvailableContent.state.value == "added") "\u2713 Your provider has added this \u2014 refresh your library to find it." else if (this@NotAvailableContent.state.value == "confirmed") "\u2713 Already requested \u2014 your provider has confirmed it and it will be available as soon as possible." else "\u2713 Already requested \u2014 it will be available as soon as possible.", 
					13.sp, 
					ThemeColors.ok, 
					androidx.compose.ui.text.font.FontWeight.SemiBold, 
					lineHeight = 19.sp, 
					align = androidx.compose.ui.text.style.TextAlign.Center)
			}
			// The message is hidden once already is true, so the status line above takes its
			// place.
			if (!this@NotAvailableContent.msg.value.isBlank() && !this@NotAvailableContent.already) {
				Spacer(Modifier.height(10.dp))
				Txt(
                    this@NotAvailableContent.msg.value, 
                    12.sp, 
                    ThemeColors.ok, 
                    androidx.compose.ui.text.font.FontWeight.SemiBold, 
                    align = androidx.compose.ui.text.style.TextAlign.Center)
			}
			// Both the badge and its spacer are skipped for a blank playlist name.
			if (!this@NotAvailableContent.plName.isBlank()) {
				Spacer(Modifier.height(14.dp))
				PlaylistBadge(this@NotAvailableContent.plName)
			}
			Spacer(Modifier.height(18.dp))
			androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
				// Only one button carries firstFr: this one when requests are allowed and Close
				// otherwise, so a focus request always has a single target.
				if (this@NotAvailableContent.canReq) {
					Btn(text = "Request this title", 
                        onClick = NotAvailableRequestAction(
                            scope = this@NotAvailableContent.scope, 
                            kind = this@NotAvailableContent.kind, 
                            t = this@NotAvailableContent.t, 
                            plName = this@NotAvailableContent.plName, 
                            sent = this@NotAvailableContent.sent, 
                            state = this@NotAvailableContent.state, 
                            msg = this@NotAvailableContent.msg), 
                        modifier = Modifier.focusRequester(this@NotAvailableContent.firstFr), 
                        icon = Ic.send)
				}
				// Close takes the initial focus when no request can be made
				Btn(text = "Close", 
                    onClick = this@NotAvailableContent.close, 
                    modifier = if (this@NotAvailableContent.canReq) Modifier else Modifier.focusRequester(this@NotAvailableContent.firstFr))
			}
			Spacer(Modifier.height(14.dp))
			// With a blank host the line ends after prov; otherwise a middle dot and the host
			// follow, so prov "Home" and host "lib" give "Your provider: Home · lib".
			Txt(
                "Your provider: " + this@NotAvailableContent.prov + if (!this@NotAvailableContent.host.isBlank()) " \u00b7 " + this@NotAvailableContent.host else "", 
                10.sp, 
                ThemeColors.muted, 
                align = androidx.compose.ui.text.style.TextAlign.Center)
		}
	}
}
