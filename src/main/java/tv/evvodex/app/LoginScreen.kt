/*
 * Draws the sign-in form and runs its two sign-in paths. LoginScreen keeps every field in
 * remembered state and passes those holders to small action objects. The code path ends in
 * loginScreenSubmit, and the own-playlist path ends in submitOwn, which first asks ownCreds for
 * the server, user and password. Both submitters follow one pattern: refuse while busy, set busy
 * and clear the error, launch the call in the screen's scope, then run onDone on success or show
 * the ApiErr message, clearing busy at the end. A code rejected at the device limit fills the
 * devices list, which the screen draws as removable DeviceRows.
 */
package tv.evvodex.app

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sign-in: an activation code from the provider ("code"), or an own playlist ("own") as a server
 * login or a playlist link. [err] is the message a failed resume left; [onDone] runs once signed in.
 */
@Composable
fun LoginScreen(err: String, onDone: () -> Unit) {
    // Sign-in calls are launched in this scope, so they belong to the screen's composition rather
    // than to a caller.
    val scope = rememberCoroutineScope()
    // The err argument only seeds this state on first composition; remember has no key, so a later
    // different err does not replace what is shown.
    val e = remember { mutableStateOf(err) }
    val busy = remember { mutableStateOf(false) }
    // touched and tab decide the shown tab only through t below; touched lets a user's pick
    // override the forced "own" tab.
    val touched = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("code") }
    val code = remember { mutableStateOf("") }
    // This list stays empty until a sign-in fails with a device list in the error body; each entry
    // is cast to JSONObject when drawn.
    val devices = remember { mutableStateOf<List<Any>>(emptyList()) }
    // Only "m3u" is tested below; any other value shows the server, username and password form.
    val kind = remember { mutableStateOf("xtream") }
    // The own-playlist fields are remembered at this level, so their text survives switching
    // between the two tabs.
    val oSrv = remember { mutableStateOf("") }
    val oUser = remember { mutableStateOf("") }
    val oPass = remember { mutableStateOf("") }
    val oLink = remember { mutableStateOf("") }
    // Without a provider panel a code can't be checked, so the own playlist opens first until a tab is picked.
    val t = if (!touched.value && Cfg.panel.isBlank()) "own" else tab.value
    val fr = remember { FocusRequester() }
    // On TV the first field of whichever tab is shown takes focus, and t is passed along with the
    // requester.
    if (Env.tv) AutoFocus(fr, t)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 460.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            BrandLogo(Modifier.size(if (Env.tv) 84.dp else 72.dp))
            Spacer(Modifier.height(14.dp))
            Txt("Sign in to ${Cfg.name}", 22.sp, ThemeColors.text, FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // The control highlights t rather than tab.value, so the forced "own" tab shows as
            // selected when there is no panel.
            Seg(listOf("code" to "Activation code", "own" to "Own playlist"), t) {
                if (it == "own") SelectOwnTabAction(touched, tab, e)() else SelectCodeTabAction(touched, tab, e)()
            }
            Spacer(Modifier.height(16.dp))
            Column(Modifier.fillMaxWidth()) {
                if (t == "code") {
                    Txt("Enter the activation code your provider gave you.", 13.sp, ThemeColors.muted, lineHeight = 18.sp)
                    Spacer(Modifier.height(10.dp))
                    // Only one tab's Box is composed at a time, so fr is attached to exactly one
                    // field.
                    Box(Modifier.focusRequester(fr)) {
                        PickField(code.value, LoginCodeInput(code), "Activation code", ImeAction.Go, label = "Activation code",
                            onGo = LoginSubmitAction(scope, busy, code, e, devices, onDone))
                    }
                    Spacer(Modifier.height(12.dp))
                    // While busy the label changes; loginScreenSubmit also returns early when
                    // busy, so pressing again starts no second sign-in.
                    Btn(if (busy.value) "Signing in\u2026" else "Sign in", LoginSubmitClick(scope, busy, code, e, devices, onDone),
                        Modifier.fillMaxWidth(), icon = Ic.check)
                    // At the device limit the code's devices are listed; removing one signs in here.
                    for (d in devices.value) DeviceRow(d as JSONObject, LoginDeviceRemoveAction(scope, d, code, devices, e, busy, onDone))
                } else {
                    // The kind switch also receives the error holder.
                    Seg(listOf("xtream" to "Login (Xtream)", "m3u" to "Playlist link"), kind.value, OwnKindInput(kind, e))
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.focusRequester(fr)) {
                        // A playlist link replaces the server field, and the username and password
                        // fields below are hidden for it.
                        if (kind.value == "m3u") PickField(oLink.value, OwnLinkInput(oLink),
                            "http://example.com/get.php?username=\u2026&password=\u2026", ImeAction.Go,
                            keyboardType = KeyboardType.Uri, label = "Link",
                            onGo = OwnFormLinkGo(scope, busy, oSrv, oUser, oPass, kind, oLink, e, onDone))
                        else PickField(oSrv.value, OwnFormSetServer(oSrv), "http://example.com:8080", ImeAction.Next,
                            keyboardType = KeyboardType.Uri, label = "Server")
                    }
                    // Username and password are asked for only in the server-login kind.
                    if (kind.value != "m3u") {
                        Spacer(Modifier.height(8.dp))
                        PickField(oUser.value, OwnFormSetUser(oUser), "Username", ImeAction.Next, label = "Username")
                        Spacer(Modifier.height(8.dp))
                        // Go on the password field submits the own-playlist form, just as the
                        // button below does.
                        PickField(oPass.value, OwnFormSetPass(oPass), "Password", ImeAction.Go, password = true, label = "Password",
                            onGo = OwnFormPassGo(scope, busy, oSrv, oUser, oPass, kind, oLink, e, onDone))
                    }
                    Spacer(Modifier.height(12.dp))
                    Btn(if (busy.value) "Checking\u2026" else "Sign in", OwnFormSubmit(scope, busy, oSrv, oUser, oPass, kind, oLink, e, onDone),
                        Modifier.fillMaxWidth(), icon = Ic.check)
                }
                // A single error line serves both tabs; a blank message hides it.
                if (e.value.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Txt(e.value, 13.sp, ThemeColors.bad, lineHeight = 18.sp)
                }
            }
        }
    }
}

/** One device on the code: name, platform and when it was last seen, with a remove button. */
@Composable
private fun DeviceRow(d: JSONObject, onRemove: () -> Unit) {
    // A device with a blank name is still listed, as "Unnamed device".
    val name = d.str("name").ifBlank { "Unnamed device" }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth().background(ThemeColors.panel, RoundedCornerShape(12.dp)).padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Txt(name, 14.sp, ThemeColors.text, FontWeight.SemiBold, maxLines = 1)
            // Platform and "last seen …" are joined with a middle dot and blank parts are dropped;
            // for example, platform "Android" with no last_seen shows only "Android".
            Txt(listOf(d.str("platform"), d.str("last_seen").let { if (it.isBlank()) "" else "last seen $it" })
                .filter { it.isNotBlank() }.joinToString(" \u00b7 "), 11.sp, ThemeColors.muted, maxLines = 1)
        }
        // The round button's accessibility label names the device, for example "Remove Living
        // room".
        FocusBox(Modifier.semantics { contentDescription = "Remove $name" }, CircleShape, onRemove, bg = ThemeColors.panel2,
            content = `ComposableSingletons$LoginKt`.closeIcon)
    }
}

/** Signs in with the code; at the device limit the server's list of the code's devices is kept for removal. */
fun loginScreenSubmit(scope: CoroutineScope, busy: MutableState<Boolean>, code: MutableState<String>,
                      err: MutableState<String>, devices: MutableState<List<Any>>, onDone: () -> Unit) {
    // The code is trimmed, so spaces around a pasted code are neither sent nor counted as input.
    val c = code.value.trim()
    // A call already in flight blocks another one, whether it was started by the button or by Go.
    if (busy.value) return
    // An empty code fails here with a message and never reaches Repo.login.
    if (c.isEmpty()) { err.value = "Enter your activation code."; return }
    // busy is set before the launch, so a second tap in the same frame already sees it.
    busy.value = true
    err.value = ""
    scope.launch {
        try {
            Repo.login(c)
            // The device list is cleared before onDone, so it does not linger on a later visit.
            devices.value = emptyList()
            onDone()
        } catch (x: ApiErr) {
            err.value = x.msg
            // The rows come from the error body's "devices" array; with no body or no array the
            // list becomes empty and the rows disappear.
            devices.value = x.body?.optJSONArray("devices")?.objs().orEmpty()
        } finally {
            // finally clears busy after success and after failure alike.
            busy.value = false
        }
    }
}

/**
 * Signs in with an own playlist: the server, user and password, or ("m3u") a playlist link that
 * carries them (http://host:port/get.php?username=…&password=…).
 */
fun submitOwn(scope: CoroutineScope, busy: MutableState<Boolean>, srv: MutableState<String>, user: MutableState<String>,
              pass: MutableState<String>, kind: MutableState<String>, link: MutableState<String>,
              err: MutableState<String>, onDone: () -> Unit) {
    if (busy.value) return
    // ownCreds has already written the error when it returns null, and busy is still false, so the
    // user can correct the form and retry.
    val (server, u, p) = ownCreds(srv, user, pass, kind, link, err) ?: return
    busy.value = true
    err.value = ""
    scope.launch {
        try {
            // Success hands control to onDone; an ApiErr leaves the form filled in and shows its
            // message.
            Repo.loginOwn(server, u, p)
            onDone()
        } catch (x: ApiErr) {
            err.value = x.msg
        } finally {
            busy.value = false
        }
    }
}

/**
 * The server, user and password of an own playlist: from the form, or ("m3u") from a playlist link
 * that carries them. Null, with [err] saying what is missing, when one is blank.
 */
internal fun ownCreds(srv: MutableState<String>, user: MutableState<String>, pass: MutableState<String>,
                      kind: MutableState<String>, link: MutableState<String>, err: MutableState<String>): Triple<String, String, String>? {
    // Only the "m3u" kind parses a link; for the server form l is null, so each elvis below falls
    // through to the form fields.
    val l = if (kind.value == "m3u") Uri.parse(link.value.trim()) else null
    // For a link, the whole trimmed link string is passed on as the server.
    val server = l?.toString() ?: srv.value.trim()
    // A link with no username parameter falls back to the trimmed username field.
    val u = l?.getQueryParameter("username") ?: user.value.trim()
    // The password is taken as typed, without trimming.
    val p = l?.getQueryParameter("password") ?: pass.value
    if (server.isBlank() || u.isBlank() || p.isBlank()) {
        err.value = if (l != null) "Paste the whole link, with its username and password." else "Enter the server, username and password."
        return null
    }
    return Triple(server, u, p)
}
