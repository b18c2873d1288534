/*
 * Provides the shared look and building blocks for the screens: palette aliases, the Inter font
 * and text styles, the Material theme wrapper, an icon catalogue, and composables for text,
 * buttons, toggles, settings rows, cards, dialogs and text fields. Most interactive pieces are
 * built on FocusBox, which tracks its own focus to switch to a light fill and dark ink, so Btn,
 * Chip, SideRow, Toggle and Seg share one D-pad focus look. Many parameters form alias chains
 * whose defaults point to the previous name, so the last name a caller passes wins. Modal and
 * DlgCard work as a pair: the scrim handles outside taps, and the card swallows taps on itself.
 */
package tv.evvodex.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import coil.compose.AsyncImage

// ── Colours ─────────────────────────────────────────────────────────────────────────────────
// The palette lives in ThemeColors; screens read it under shorter names too.
val C = ThemeColors
/**
 * AppColors and Colors are the same object as C, so all three names read identical values.
 */
val AppColors = ThemeColors
val Colors = ThemeColors
/**
 * These extension getters read ThemeColors on every use rather than keeping a copy.
 */
val ThemeColors.Muted get() = muted
val ThemeColors.Text get() = text
val ThemeColors.Panel get() = panel
val ThemeColors.Panel2 get() = panel2
val ThemeColors.Line get() = line

/** Text and icons on a focused (light) surface. */
val FocusInk = Color(0xFF111122)
/**
 * Private, and used only as FocusBox's default focusColor, so callers change the focused fill
 * through that parameter.
 */
private val FocusFill = Color(0xFFF2F3FA)

/** Player overlay colours. */
object MyPalette {
    val White = Color.White
    val Dim = Color(0xFFB4B8D0)
    val FocusFg = FocusInk
}
val BgTertiary = Color(0xFF1B1B2E)
/**
 * A top-level val, so it keeps the value ThemeColors.line gave when first read. It is not re-read
 * on each use like the getters above.
 */
val BorderDefault = ThemeColors.line

// Parental PIN dialog colours and text styles.
val Gold = Color(0xFFFFC857)
val SoftInk = Color(0xFFC9CCE0)
val SoftBlue = Color(0xFF8FB4FF)
/**
 * Ok and FocusRed equal ThemeColors.ok and bad, and are captured once in the same way as
 * BorderDefault.
 */
val Ok = ThemeColors.ok
val FocusRed = ThemeColors.bad

// ── Fonts ───────────────────────────────────────────────────────────────────────────────────
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
    Font(R.font.inter_extrabold, FontWeight.ExtraBold),
)
/**
 * Each style names Inter itself, so it renders in Inter even outside AmpTheme.
 */
val TitleL = TextStyle(fontFamily = Inter, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
val Body = TextStyle(fontFamily = Inter, fontSize = 14.sp, lineHeight = 20.sp)
val Lbl = TextStyle(fontFamily = Inter, fontSize = 12.sp, fontWeight = FontWeight.Medium)
val Hint = TextStyle(fontFamily = Inter, fontSize = 11.sp, lineHeight = 15.sp)

@Composable
fun AmpTheme(content: @Composable () -> Unit) {
    // Maps the app palette onto a dark Material scheme, so Material components used directly get
    // the same colours.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ThemeColors.accent,
            secondary = ThemeColors.violet,
            background = ThemeColors.bg,
            surface = ThemeColors.bg2,
            onBackground = ThemeColors.text,
            onSurface = ThemeColors.text,
            error = ThemeColors.bad,
        ),
    ) {
        // Sets the default content colour to ThemeColors.text, which Txt and Icon2 fall back to
        // when no colour is passed.
        CompositionLocalProvider(LocalContentColor provides ThemeColors.text) {
            // Makes Inter the default font for Material Text under this theme. Txt also sets it
            // explicitly.
            ProvideTextStyle(TextStyle(fontFamily = Inter), content)
        }
    }
}

// ── Icons ───────────────────────────────────────────────────────────────────────────────────
object Ic {
    /**
     * These are getters, so each read goes to the Icons property rather than storing a reference
     * here.
     */
    val add get() = Icons.Filled.Add
    val back get() = Icons.AutoMirrored.Filled.ArrowBack
    val bell get() = Icons.Filled.Notifications
    val check get() = Icons.Filled.Check
    val close get() = Icons.Filled.Close
    val down get() = Icons.Filled.KeyboardArrowDown
    val up get() = Icons.Filled.KeyboardArrowUp
    val gear get() = Icons.Filled.Settings
    val info get() = Icons.Filled.Info
    val lock get() = Icons.Filled.Lock
    val logout get() = Icons.AutoMirrored.Filled.ExitToApp
    val more get() = Icons.Filled.MoreVert
    val play get() = Icons.Filled.PlayArrow
    val playlist get() = Icons.AutoMirrored.Filled.List
    val refresh get() = Icons.Filled.Refresh
    val search get() = Icons.Filled.Search
    val send get() = Icons.AutoMirrored.Filled.Send
    val star get() = Icons.Filled.Star
    val trash get() = Icons.Filled.Delete

    // From material-icons-extended.
    val aspect get() = Icons.Filled.AspectRatio
    val bug get() = Icons.Filled.BugReport
    val cc get() = Icons.Filled.ClosedCaption
    val clock get() = Icons.Filled.Schedule
    val download get() = Icons.Filled.Download
    val eye get() = Icons.Filled.Visibility
    val eyeOff get() = Icons.Filled.VisibilityOff
    val ffw get() = Icons.Filled.FastForward
    val rew get() = Icons.Filled.FastRewind
    val grid get() = Icons.Filled.GridView
    val key get() = Icons.Filled.Key
    val lockOpen get() = Icons.Filled.LockOpen
    val mic get() = Icons.Filled.Mic
    val movie get() = Icons.Filled.Movie
    val pause get() = Icons.Filled.Pause
    val shield get() = Icons.Filled.Shield
    val shows get() = Icons.Filled.VideoLibrary
    val trophy get() = Icons.Filled.EmojiEvents
    val tv get() = Icons.Filled.Tv

    // Capitalised names used by some screens.
    @JvmField val Back = back
    @JvmField val Bug = bug
    @JvmField val Check = check
    @JvmField val Close = close
    @JvmField val Down = down
    @JvmField val Eye = eye
    @JvmField val EyeOff = eyeOff
    @JvmField val Lock = lock
    @JvmField val LockOpen = lockOpen
    @JvmField val Mic = mic
    @JvmField val Trash = trash
    @JvmField val Tv = tv
    @JvmField val Up = up
}

// ── Basics ──────────────────────────────────────────────────────────────────────────────────
/** Text in Inter, by default in the surrounding content colour. fontSize/fontWeight/textAlign are the same as size/weight/align. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Txt(
    text: String,
    size: TextUnit = 14.sp,
    color: Color = LocalContentColor.current,
    weight: FontWeight? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified,
    align: TextAlign? = null,
    softWrap: Boolean = true,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    ellipsis: Boolean = true,
    marquee: Boolean = false,
    fontSize: TextUnit = size,
    fontWeight: FontWeight? = weight,
    textAlign: TextAlign? = align,
) {
    // marquee overrides three settings: one line, no soft wrap and Clip overflow. For example,
    // maxLines = 3 with marquee still draws one scrolling line. Ellipsis applies only when
    // ellipsis is true and marquee is off.
    Text(
        text,
        if (marquee) modifier.basicMarquee(iterations = Int.MAX_VALUE) else modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = Inter,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = if (ellipsis && !marquee) overflow else TextOverflow.Clip,
        softWrap = softWrap && !marquee,
        maxLines = if (marquee) 1 else maxLines,
    )
}

@Composable
fun Icon2(icon: ImageVector, tint: Color = LocalContentColor.current, size: Dp = 20.dp) {
    // contentDescription is null, so accessibility services treat the icon as decorative; its
    // meaning has to come from nearby text.
    Icon(icon, null, Modifier.size(size), tint)
}

/**
 * An Int overload that forwards the size as dp, for callers such as PremiumBackupIcon that pass a
 * plain 20.
 */
@Composable
fun Icon2(icon: ImageVector, tint: Color, size: Int) = Icon2(icon, tint, size.dp)

/** Vertical gaps. */
@Composable
fun Sp(dp: Int) = Spacer(Modifier.height(dp.dp))

/**
 * Gap does the same as Sp; both add a fixed vertical space.
 */
@Composable
fun Gap(dp: Int) = Spacer(Modifier.height(dp.dp))

/** Asks for focus once shown, and again whenever key changes. */
@Composable
fun AutoFocus(fr: FocusRequester, key: Any? = Unit) {
    // A new key cancels any running attempt and starts the ten tries over.
    LaunchedEffect(key) {
        // A dialog composes its window a few frames later, so retry until the target is attached.
        repeat(10) {
            // Waits for the next frame before each try.
            withFrameNanos { }
            // requestFocus throws while the target is not yet attached, and runCatching turns that
            // into another try. After ten failed frames the effect ends without focusing and
            // without reporting anything.
            if (runCatching { fr.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}

/**
 * Unlike tap below, clickable keeps the element focusable. The null interaction source and
 * indication mean no ripple is drawn.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/** Takes taps without becoming a focus stop for the D-pad. */
private fun Modifier.tap(onTap: () -> Unit): Modifier =
    pointerInput(onTap) { detectTapGestures { onTap() } }

fun Modifier.ampBackdrop(): Modifier = drawBehind(AmpBackdrop)

// ── Focus ───────────────────────────────────────────────────────────────────────────────────
/**
 * A D-pad focusable surface. Focused it takes a light fill, grows a little when scale is on,
 * and hands content focused = true so it can switch to dark text (FocusInk, also the default
 * colour of Txt and Icon inside). selected draws an accent ring; focused = true marks the
 * current item (the profile picker's active profile) with the same ring, while real focus
 * still moves freely. The other colour and flag names are
 * aliases used by some screens: scaleOnFocus = scale, containerColor/color/background = bg,
 * onRemove = onLongClick.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FocusBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    onClick: () -> Unit = FocusBoxNoop,
    onLongClick: (() -> Unit)? = null,
    selected: Boolean = false,
    bg: Color = ThemeColors.panel,
    scale: Boolean = true,
    focused: Boolean = false,
    focusColor: Color = FocusFill,
    border: Color? = null,
    scaleOnFocus: Boolean = scale,
    containerColor: Color = bg,
    color: Color = containerColor,
    background: Color = color,
    onRemove: (() -> Unit)? = onLongClick,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Focus is tracked in local state here, and it drives the fill, the scale, the ring and the
    // content ink.
    var has by remember { mutableStateOf(false) }
    val lit = has
    // Animates between 1 and 1.05, so a focused 200 dp card draws at 210 dp. The layout size stays
    // the same, because graphicsLayer scales only the drawing.
    val s by animateFloatAsState(if (lit && scaleOnFocus) 1.05f else 1f, label = "focusScale")
    // While unfocused, selected or focused draws a 2 dp accent ring, which takes priority over a
    // custom border. The custom border is drawn at 1 dp in the other cases, including while
    // focused.
    val ring = when {
        (selected || focused) && !lit -> Modifier.border(2.dp, ThemeColors.accent, shape)
        border != null -> Modifier.border(1.dp, border, shape)
        else -> Modifier
    }
    // graphicsLayer comes first so the scale covers fill and ring. onFocusChanged sits before
    // combinedClickable, whose focus target it observes; moved after it, it would not see this
    // box's own focus. background ends the bg, containerColor, color chain, so bg = red with color
    // = blue fills blue. Long presses go to onRemove, which defaults to onLongClick.
    Box(
        modifier
            .graphicsLayer { scaleX = s; scaleY = s }
            .onFocusChanged { has = it.isFocused }
            .onPreviewKeyEvent(FocusBoxKeyHandler)
            .clip(shape)
            .background(if (lit) focusColor else background, shape)
            .then(ring)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onRemove,
                onClick = onClick,
            ),
    ) {
        // While focused, content gets FocusInk as its default colour and true as its flag, so Txt
        // and Icon2 without an explicit colour turn dark on the light fill.
        if (lit) CompositionLocalProvider(LocalContentColor provides FocusInk) { content(true) }
        else content(false)
    }
}

// ── Buttons ─────────────────────────────────────────────────────────────────────────────────
/**
 * Button. primary fills with the accent, otherwise a quiet panel. Forms some screens use:
 * leading = icon, enabled = !disabled, on = shown as chosen, small = compact.
 */
@Composable
fun Btn(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier? = Modifier,
    primary: Boolean = true,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    leading: ImageVector? = icon,
    disabled: Boolean = !enabled,
    on: Boolean = false,
    small: Boolean = false,
) {
    // on outranks primary: a primary button with on = true gets the 30 % accent fill, not the
    // solid accent.
    val fill = when {
        on -> ThemeColors.accent.copy(alpha = 0.3f)
        primary -> ThemeColors.accent
        else -> ThemeColors.panel2
    }
    // A null modifier falls back to Modifier. A disabled button is drawn at half alpha and gets
    // BtnNoop instead of onClick, but it stays focusable. disabled defaults to !enabled, so
    // disabled wins when both are passed.
    FocusBox(
        (modifier ?: Modifier).alpha(if (disabled) 0.5f else 1f),
        RoundedCornerShape(if (small) 10.dp else 12.dp),
        if (disabled) BtnNoop else onClick,
        selected = on,
        bg = fill,
    ) { f ->
        val ink = when {
            // Focus ink comes first, then the dark bg colour on a solid accent, otherwise the text
            // colour. An on primary button uses the text colour because its fill is translucent.
            f -> FocusInk
            primary && !on -> ThemeColors.bg
            else -> ThemeColors.text
        }
        Row(
            Modifier
                .align(Alignment.Center)
                .padding(horizontal = if (small) 12.dp else 18.dp, vertical = if (small) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // leading defaults to icon, so passing either name adds the icon.
            if (leading != null) {
                Icon2(leading, ink, if (small) 16.dp else 18.dp)
                Spacer(Modifier.width(8.dp))
            }
            // With maxLines 1 and Txt's default ellipsis, a long label is cut off with an ellipsis
            // instead of wrapping.
            Txt(text, if (small) 12.sp else 14.sp, ink, FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/** The same button with onClick as a trailing lambda. */
@Composable
fun Btn(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) = Btn(text, onClick, modifier, primary, icon)

/**
 * Always primary. leadingIcon takes priority over icon when both are set.
 */
@Composable
fun BtnGo(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null, leadingIcon: ImageVector? = icon) =
    Btn(text, onClick, modifier, true, leadingIcon)

/**
 * The non-primary counterpart of BtnGo, with no icon.
 */
@Composable
fun BtnNo(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) = Btn(text, onClick, modifier, false)

/** Dialog action button; takes the dialog's first focus when given a requester. */
@Composable
fun DlgBtn(text: String, focusRequester: FocusRequester? = null, onClick: () -> Unit) =
    Btn(
        text, onClick,
        (if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier).padding(horizontal = 5.dp),
        primary = false,
    )

/** Pill that shows whether it is on. sel = on. */
@Composable
fun Chip(text: String, on: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) rounds each corner by 50 percent of the size, which gives a full
    // pill. selected = on adds FocusBox's accent ring while unfocused.
    FocusBox(modifier, RoundedCornerShape(50), onClick, selected = on, bg = if (on) ThemeColors.accent.copy(alpha = 0.22f) else ThemeColors.panel2) { f ->
        Txt(
            text, 13.sp, if (f) FocusInk else if (on) ThemeColors.text else ThemeColors.muted,
            if (on) FontWeight.SemiBold else FontWeight.Medium,
            Modifier.padding(horizontal = 14.dp, vertical = 7.dp), maxLines = 1,
        )
    }
}

/** The same chip with onClick as a trailing lambda. */
@Composable
fun Chip(text: String, on: Boolean = false, modifier: Modifier = Modifier, sel: Boolean = on, onClick: () -> Unit) =
    Chip(text, sel, onClick, modifier)

/** Player menu row: icon, title and a line below. */
@Composable
fun DBtn(title: String, sub: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // scale = false keeps menu rows from growing into their neighbours. When focused, the sub line
    // uses a mid grey rather than FocusInk.
    FocusBox(modifier.fillMaxWidth(), RoundedCornerShape(14.dp), onClick, bg = Color(0x14FFFFFF), scale = false) { f ->
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon2(icon, if (f) FocusInk else ThemeColors.accent, 22.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Txt(title, 15.sp, if (f) FocusInk else ThemeColors.text, FontWeight.SemiBold, maxLines = 1)
                Txt(sub, 12.sp, if (f) Color(0xFF555566) else ThemeColors.muted, maxLines = 1)
            }
        }
    }
}

/** Side list row (categories). onSelect = onClick. */
@Composable
fun SideRow(label: String, active: Boolean, count: Int = -1, onClick: () -> Unit = BtnNoop, onSelect: () -> Unit = onClick) {
    // onSelect defaults to onClick, so either name sets the click. With neither passed, the click
    // is BtnNoop.
    FocusBox(
        Modifier.fillMaxWidth().padding(vertical = 1.dp), RoundedCornerShape(10.dp), onSelect,
        bg = if (active) ThemeColors.accent.copy(alpha = 0.16f) else Color.Transparent, scale = false,
    ) { f ->
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Txt(
                label, 14.sp, if (f) FocusInk else if (active) ThemeColors.text else ThemeColors.muted,
                if (active) FontWeight.SemiBold else FontWeight.Normal, Modifier.weight(1f), 1,
            )
            // count defaults to -1, which hides it; a count of 0 still shows as "0".
            if (count >= 0) Txt(count.toString(), 12.sp, if (f) Color(0xFF555566) else ThemeColors.muted, maxLines = 1)
        }
    }
}

// ── Controls ────────────────────────────────────────────────────────────────────────────────
@Composable
fun Toggle(on: Boolean, onChange: (Boolean) -> Unit) {
    // A click passes the flipped value to onChange but keeps no state of its own. The knob moves
    // only when the caller stores that value and recomposes with the new on.
    FocusBox(
        Modifier.size(48.dp, 28.dp), RoundedCornerShape(14.dp), { onChange(!on) },
        bg = if (on) ThemeColors.accent else ThemeColors.panel2,
    ) { f ->
        Box(
            Modifier
                .align(if (on) Alignment.CenterEnd else Alignment.CenterStart)
                .padding(3.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(if (f) FocusInk else Color.White),
        )
    }
}

/** Segmented choice; options are key to label. */
@Composable
fun Seg(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // selected is compared with each key as a string, so if none match, no segment is highlighted.
    // Picking the segment that is already selected still calls onSelect.
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(ThemeColors.panel).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for ((k, label) in options) {
            val sel = k == selected
            FocusBox(
                Modifier, RoundedCornerShape(10.dp), { onSelect(k) },
                bg = if (sel) ThemeColors.accent.copy(alpha = 0.25f) else Color.Transparent, scale = false,
            ) { f ->
                Txt(
                    label, 13.sp, if (f) FocusInk else if (sel) ThemeColors.text else ThemeColors.muted,
                    if (sel) FontWeight.SemiBold else FontWeight.Medium,
                    Modifier.padding(horizontal = 14.dp, vertical = 8.dp), maxLines = 1,
                )
            }
        }
    }
}

/** Settings row: title and note on the left, the control on the right; last drops the divider. */
@Composable
fun Opt(title: String, sub: String? = null, last: Boolean = false, content: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Txt(title, 14.sp, ThemeColors.text, FontWeight.Medium)
                if (sub != null) Txt(sub, 12.sp, ThemeColors.muted, lineHeight = 16.sp)
            }
            Spacer(Modifier.width(12.dp))
            content()
        }
        // The 1 dp divider sits inside the Column under the row; last = true drops it for the
        // final row of a card.
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(ThemeColors.line))
    }
}

/** Label and value on one row. */
@Composable
fun Line(label: String, value: String, last: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weighted, so the label is measured after the value and takes what width remains. A
            // long value squeezes the label, not the other way round.
            Txt(label, 13.sp, ThemeColors.muted, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            Txt(value, 13.sp, ThemeColors.text, FontWeight.Medium, align = TextAlign.End)
        }
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(ThemeColors.line))
    }
}

@Composable
fun Tag(text: String, bg: Color = ThemeColors.panel2, fg: Color = ThemeColors.text) {
    // One line only: a long tag is cut with Txt's default ellipsis.
    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 7.dp, vertical = 2.dp)) {
        Txt(text, 10.sp, fg, FontWeight.Bold, maxLines = 1)
    }
}

// ── Tiles and cards ─────────────────────────────────────────────────────────────────────────
/** Icon on a rounded tile. edge = radius, brd = border. */
@Composable
fun IconTile(
    icon: ImageVector,
    tint: Color,
    bg: Color,
    size: Dp,
    radius: Dp = 12.dp,
    border: Color? = null,
    edge: Dp = radius,
    brd: Color? = border,
) {
    // edge ends the radius chain and brd ends the border chain, so each wins when passed.
    val shape = RoundedCornerShape(edge)
    // The icon is half the tile size, so a 40 dp tile gets a 20 dp icon.
    Box(
        Modifier
            .size(size)
            .clip(shape)
            .background(bg, shape)
            .then(if (brd != null) Modifier.border(1.dp, brd, shape) else Modifier),
        contentAlignment = Alignment.Center,
    ) { Icon2(icon, tint, size * 0.5f) }
}

/**
 * Takes an Int size with a Dp radius and forwards both to the Dp version.
 */
@Composable
fun IconTile(icon: ImageVector, tint: Color, bg: Color, size: Int, radius: Dp, border: Color? = null) =
    IconTile(icon, tint, bg, size.dp, radius, border)

/**
 * pad is passed on as the corner radius.
 */
@Composable
fun IconTile(icon: ImageVector, tint: Color, bg: Color, size: Int, pad: Int, border: Color? = null) =
    IconTile(icon, tint, bg, size.dp, pad.dp, border)

/** Settings card: small uppercase title, panel fill, thin border; 12 dp after it. */
@Composable
fun SCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeColors.panel, shape)
            .border(1.dp, ThemeColors.line, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // A null title draws no header and no 6 dp gap.
        if (title != null) {
            Txt(title.uppercase(), 11.sp, ThemeColors.muted, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
        }
        content()
    }
    // The 12 dp spacer lies outside the card, after it in the caller's layout, so stacked cards
    // need no gaps of their own.
    Spacer(Modifier.height(12.dp))
}

/** Round badge with the first letter of each of the first two words. */
@Composable
fun Initials(name: String, size: Dp) {
    // Splitting on single spaces and dropping blank pieces handles runs of spaces. An empty or
    // all-blank name gives an empty badge. Each kept word goes through InitialLetter before
    // joining.
    val letters = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("", transform = InitialLetter)
    // The letter size follows the badge: a 40 dp badge uses 15.2 sp text.
    Box(
        Modifier.size(size).clip(CircleShape).background(ThemeColors.panel2).border(1.dp, ThemeColors.line, CircleShape),
        contentAlignment = Alignment.Center,
    ) { Txt(letters, (size.value * 0.38f).sp, ThemeColors.text, FontWeight.Bold, maxLines = 1) }
}

/** The provider's logo when it has one, else the app icon. */
@Composable
fun BrandLogo(modifier: Modifier = Modifier) {
    // A null url skips loading entirely, and a failed load also falls back to the launcher icon
    // through error. Cfg.name is the content description in both cases.
    val url = Cfg.logoUrl()
    val icon = painterResource(R.mipmap.ic_launcher)
    if (url != null) AsyncImage(url, Cfg.name, modifier, error = icon, contentScale = ContentScale.Fit)
    else Image(icon, Cfg.name, modifier, contentScale = ContentScale.Fit)
}

/** Children left to right, wrapping onto new rows (8 dp gaps). */
@Composable
fun FlowRowCompat(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Layout(content, modifier, FlowRowMeasure)

// ── Dialogs ─────────────────────────────────────────────────────────────────────────────────
/**
 * Full-screen scrim over everything. Back closes it when cancelable; a tap outside the content
 * closes it when dismissOnOutside and cancelable. top puts the content at the top.
 * onClose and onDismissRequest are other names for onDismiss.
 */
@Composable
fun Modal(
    onDismiss: () -> Unit = DlgCardNoop,
    dismissOnOutside: Boolean = true,
    cancelable: Boolean = true,
    top: Boolean = false,
    onClose: () -> Unit = onDismiss,
    onDismissRequest: () -> Unit = onClose,
    content: @Composable BoxScope.() -> Unit,
) {
    // The dialog window never dismisses on outside clicks itself, because the full-screen scrim
    // covers the window and decides through ModalDismiss. usePlatformDefaultWidth = false lets the
    // box fill the screen. onDismissRequest ends the onDismiss, onClose chain, and Back calls it
    // directly when cancelable.
    Dialog(
        onDismissRequest,
        DialogProperties(
            dismissOnBackPress = cancelable,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The scrim below does the dimming, not the dialog window.
        val view = LocalView.current
        // Runs after every composition of the dialog. The safe cast makes it do nothing when the
        // view's parent is not a dialog window provider.
        SideEffect { (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0f) }
        // tap comes before padding, so the 24 dp margin also counts as outside. tap adds no focus
        // stop, so the scrim never takes D-pad focus.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0x99000000))
                .tap(ModalDismiss(dismissOnOutside, cancelable, onDismissRequest))
                .padding(24.dp),
            contentAlignment = if (top) Alignment.TopCenter else Alignment.Center,
            content = content,
        )
    }
}

/** Dialog card. maxWidth, w and widthDp are other names for width. */
@Composable
fun DlgCard(
    modifier: Modifier = Modifier,
    width: Dp = 440.dp,
    maxWidth: Dp = width,
    w: Dp = maxWidth,
    widthDp: Dp = w,
    content: @Composable ColumnScope.() -> Unit,
) {
    // widthIn sets the cap, then fillMaxWidth fills up to it. On a 360 dp screen, less the scrim's
    // 2 × 24 dp, the card is 312 dp; on a wide TV it stops at 440 dp. widthDp ends the width alias
    // chain.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .widthIn(max = widthDp)
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeColors.bg2, shape)
            .border(1.dp, ThemeColors.line, shape)
            // Taps on the card stay on the card, so they do not reach the scrim behind.
            .tap(DlgCardNoop)
            .padding(22.dp),
        content = content,
    )
}

// ── Text fields ─────────────────────────────────────────────────────────────────────────────
/** One-line text field: hint while empty, ime action runs onSubmit. */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    hint: String = "",
    ime: ImeAction = ImeAction.Done,
    caps: Boolean = false,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    onSubmit: () -> Unit = FieldNoop,
    modifier: Modifier = Modifier,
    leading: ImageVector? = null,
) {
    // Tracks focus for the border: 2 dp accent while focused, otherwise 1 dp line colour.
    var has by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    val focus = LocalFocusManager.current
    // Every IME action runs onSubmit, whatever ime is set to. password forces the Password
    // keyboard type and masks the text.
    BasicTextField(
        value,
        onChange,
        // UP and DOWN leave the one-line field, so a remote reaches the buttons above and below it.
        modifier.fillMaxWidth().onFocusChanged { has = it.isFocused }.onPreviewKeyEvent { e ->
            val d = when (e.key) {
                // Only Up and Down are mapped, so Left and Right stay in the field to move the
                // cursor.
                androidx.compose.ui.input.key.Key.DirectionDown -> FocusDirection.Down
                androidx.compose.ui.input.key.Key.DirectionUp -> FocusDirection.Up
                else -> null
            }
            // Returns true, consuming the key, only on KeyDown when moveFocus succeeded. The
            // short-circuit keeps moveFocus from running on KeyUp, and a failed move leaves the
            // key to the field.
            d != null && e.type == KeyEventType.KeyDown && focus.moveFocus(d)
        },
        singleLine = true,
        textStyle = TextStyle(color = ThemeColors.text, fontSize = 15.sp, fontFamily = Inter),
        cursorBrush = SolidColor(ThemeColors.accent),
        keyboardOptions = KeyboardOptions(
            capitalization = if (caps) KeyboardCapitalization.Words else KeyboardCapitalization.None,
            keyboardType = if (password) KeyboardType.Password else keyboardType,
            imeAction = ime,
        ),
        keyboardActions = KeyboardActions(onAny = { onSubmit() }),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(ThemeColors.panel2, shape)
                    .border(if (has) 2.dp else 1.dp, if (has) ThemeColors.accent else ThemeColors.line, shape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The leading icon turns accent with the border while the field is focused.
                    if (leading != null) {
                        Icon2(leading, if (has) ThemeColors.accent else ThemeColors.muted, 18.dp)
                        Spacer(Modifier.width(10.dp))
                    }
                    Box(Modifier.weight(1f)) {
                        // The hint is drawn beneath the real field in the same Box and disappears
                        // with the first character.
                        if (value.isEmpty()) Txt(hint, 15.sp, ThemeColors.muted, maxLines = 1)
                        inner()
                    }
                }
            }
        },
    )
}

/**
 * Labelled form field. placeholder shows while empty (hint overrides it), onGo runs on the
 * keyboard action.
 */
@Composable
fun PickField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    ime: ImeAction = ImeAction.Done,
    caps: Boolean = false,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    label: String? = null,
    hint: String? = null,
    onGo: () -> Unit = PickFieldNoop,
) = Field(value, onChange, hint ?: placeholder, ime, caps, password, keyboardType, onGo, Modifier.semanticsLabel(label))

/**
 * With no label the modifier comes back unchanged, so an unlabelled field adds no semantics.
 */
private fun Modifier.semanticsLabel(label: String?): Modifier =
    if (label == null) this else semantics { contentDescription = label }

/** Search box. onQueryChange and hint are other names for onChange and placeholder. */
@Composable
fun SearchBtn(
    query: String,
    onChange: ((String) -> Unit)? = null,
    placeholder: String = "Search",
    onQueryChange: ((String) -> Unit)? = onChange,
    hint: String = placeholder,
) = Field(query, { onQueryChange?.invoke(it) }, hint, ImeAction.Search, leading = Ic.search)
