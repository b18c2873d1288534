package tv.evvodex.app

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Playlist switching and the overlays around it. `own` gates adding playlists.
 */
object Quick {
  var searchOpen by mutableStateOf(false)
  var plOpen by mutableStateOf(false)
  var addOpen by mutableStateOf(false)
  /** Whether the bar is open. */
  var barOpen by mutableStateOf(false)
  /** Active channel search hook. */
  var hook by mutableStateOf<SearchHook?>(null)

  /** Open the bar on the first three tabs when nothing is playing and no detail is shown,
   *  provided there is a search hook or a playlist list to show. */
  fun openBar() {
    if (Nav.play == null && Nav.detail == null && Nav.tab in 0..2 && (hook != null || plShown())) barOpen = true
  }
  /** Open the channel search if a search hook is set. */
  fun openSearch() { if (hook != null) searchOpen = true }

  /** The overlay is pointless unless you have >1 playlist or can add one. */
  fun multi() = (Repo.session?.systems?.size ?: 0) > 1
  /**
   * With a null session the playlist count is zero, so only canAdd can show the overlay.
   */
  fun plShown() = multi() || canAdd()

  fun canAdd(): Boolean = Store.own

  /** Swap the active playlist to [id]. No-op if already active. */
  fun switchTo(id: String) {
    // Returns before playback stops when the playlist is already active.
    if (id == Repo.sys?.id) return
    // Stops playback and resets the live id before the switch, so the old playlist's channel does
    // not keep playing.
    Player.stop(); Nav.liveId = 0
    Repo.switchSystem(id)
    // The name is read after the switch, so the toast names the new playlist, or is empty if none.
    Nav.toast = "Playlist: ${Repo.sys?.name ?: ""}"
  }

}

/** Opens an overlay by the name of the rail item that asks for it. */
object Actions {
  fun open(name: String) {
    when (name) { "Playlist" -> PlOpenAction() }
  }
}

/** The menu keys open the quick bar (QuickKeyHandler). */
fun Modifier.quickKey(): Modifier = onKeyEvent(QuickKeyHandler)

/**
 * The overlays of the shell: the quick bar, the search dialog, the playlist picker and the
 * add-playlist dialog. The content tabs (TV, Movies, Shows) carry the global search hook, and
 * the rail's Search item (Nav.quickOpen) opens the search.
 */
@Composable
fun QuickHost() {
  if (Nav.tab in 0..2) DisposableEffect(Unit, effect = SearchEffect)
  if (Nav.quickOpen) LaunchedEffect(Unit) { Nav.quickOpen = false; SearchAction() }
  if (Quick.barOpen) {
    val first = remember { FocusRequester() }
    Modal(QuickBarCloseAction) {
      DlgCard { QuickBarContent(QuickBarCloseAction, first) }
      AutoFocus(first)
    }
  }
  if (Quick.searchOpen) Quick.hook?.let { SearchDialog(it) }
  if (Quick.plOpen) {
    val close = remember { { Quick.plOpen = false } }
    val curFr = remember { FocusRequester() }
    Modal(close) {
      DlgCard { PlaylistPickerContent(close, Repo.session, curFr) }
      AutoFocus(curFr)
    }
  }
  if (Quick.addOpen) {
    val close = remember { { Quick.addOpen = false } }
    val kind = remember { mutableStateOf("xtream") }
    val err = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    val srv = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Modal(AddPlaylistDismiss(close, busy)) {
      DlgCard { AddPlaylistDialogContent(Env.tv, kind, err, name, link, scope, busy, srv, user, pass, close) }
    }
  }
}

/** The search dialog of a screen's search hook: typing stays local until Search applies it. */
@Composable
private fun SearchDialog(h: SearchHook) {
  val close = remember { { Quick.searchOpen = false } }
  val t = remember { mutableStateOf(h.get()) }
  val lastJump = remember { mutableStateOf(0L) }
  val dlgView = remember { mutableStateOf<View?>(null) }
  val ffr = remember { FocusRequester() }
  val goFr = remember { FocusRequester() }
  val kb = LocalSoftwareKeyboardController.current
  val view = LocalView.current
  val fm = LocalFocusManager.current
  DisposableEffect(Unit) { SearchDialogDisposer(view, this) }
  Modal(SearchCloseAction(close, kb, view, fm, dlgView)) {
    SideEffect(SearchShowView(LocalView.current, dlgView))
    DlgCard { SearchDialogContent(h.hint, ffr, t, lastJump, h.set, close, kb, view, fm, dlgView, goFr, h.get()) }
    AutoFocus(ffr)
  }
}

/** Hides the soft keyboard of the screen and of the dialog, dropping the field's focus. */
internal fun hideKb(kb: SoftwareKeyboardController?, view: View, fm: FocusManager, dlgView: MutableState<View?>) {
  kb?.hide()
  fm.clearFocus(true)
  val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  for (v in listOf(view, dlgView.value)) if (v != null) runCatching { imm.hideSoftInputFromWindow(v.windowToken, 0) }
}

/** Applies the typed query and closes the search dialog. */
internal fun go(onQ: (String) -> Unit, onClose: () -> Unit, kb: SoftwareKeyboardController?, view: View, fm: FocusManager,
                dlgView: MutableState<View?>, t: MutableState<String>) {
  hideKb(kb, view, fm, dlgView); onQ(t.value.trim()); onClose()
}

/**
 * Adds an own playlist: a server with username and password, or ("m3u") a playlist link that
 * carries them (http://host:port/get.php?username=…&password=…). It is checked first
 * (Repo.addOwn: at most 8, no duplicates), then opened, and the dialog closes.
 */
fun addPlaylistGo(scope: CoroutineScope, busy: MutableState<Boolean>, srv: MutableState<String>, user: MutableState<String>,
                  pass: MutableState<String>, kind: MutableState<String>, link: MutableState<String>,
                  err: MutableState<String>, close: () -> Unit, name: MutableState<String>) {
  if (busy.value) return
  val (server, u, p) = ownCreds(srv, user, pass, kind, link, err) ?: return
  busy.value = true
  err.value = ""
  scope.launch {
    try {
      val s = Repo.addOwn(server, u, p, name.value)
      Quick.switchTo(s.systems.last().id)
      close()
    } catch (x: ApiErr) {
      err.value = x.msg
    } finally {
      busy.value = false
    }
  }
}
