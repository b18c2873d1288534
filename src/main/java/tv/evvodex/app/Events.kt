package tv.evvodex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
fun EvLine(e: Events.Ev, nowSec: Long, size: TextUnit, color: Color, weight: FontWeight, tail: String = "", marquee: Boolean = false, max: Int = 1, modifier: Modifier = Modifier) {
    // Only state 1 gets the ON NOW prefix; every other state shows the plain line.
    val onNow = Events.state(e, nowSec) == 1
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (onNow) { Txt("ON NOW", size, ThemeColors.ok, FontWeight.Bold, maxLines = 1, ellipsis = false); Txt("  \u00b7  ", size, color, weight, maxLines = 1, ellipsis = false) }
        // Non-filling weight lets this text shrink while the prefix keeps its full width; ellipsis
        // is off during marquee so scrolling shows everything.
        Txt(Events.line(e, nowSec) + if (tail.isNotBlank()) "  \u00b7  $tail" else "", size, color, weight, Modifier.weight(1f, fill = false), maxLines = max, ellipsis = !marquee, marquee = marquee)
    }
}

/**
 * Events read out of channel names, as providers name their event slots: "NFL 01: Bills vs Jets
 * @ 8:15 PM ET", "PPV 3 | UFC 300 2024-04-13 22:00", "Lakers vs Celtics (04/13 19:30)". A name
 * without a clock time is no event. Times without a zone of their own are in the provider's time
 * zone ([serverTz], asked for once), else in this device's.
 */
object Events {
    /** An event: its title (the name without the slot prefix and time) and start, epoch seconds. */
    class Ev(val title: String, val start: Long)

    /** The provider's time zone name; "" until known. Read by the rows so they redraw when it comes. */
    var serverTz by mutableStateOf("")
    private var tzAsked = ""

    /** Sports events are taken to run three hours. */
    private const val LENGTH = 3 * 3600L

    private val reDate = Regex("(\\d{4})-(\\d{1,2})-(\\d{1,2})|(\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))?")
    private val reTime = Regex("(?<![\\d:])(\\d{1,2})[:.](\\d{2})(?::\\d{2})?\\s*([ap]\\.?m\\.?)?(?![\\d])", RegexOption.IGNORE_CASE)
    private val reZone = Regex("\\b(ET|EST|EDT|CT|CST|CDT|MT|MST|MDT|PT|PST|PDT|UK|BST|GMT|UTC|CET|CEST)\\b")
    private val zones = mapOf(
        "ET" to "America/New_York", "EST" to "America/New_York", "EDT" to "America/New_York",
        "CT" to "America/Chicago", "CST" to "America/Chicago", "CDT" to "America/Chicago",
        "MT" to "America/Denver", "MST" to "America/Denver", "MDT" to "America/Denver",
        "PT" to "America/Los_Angeles", "PST" to "America/Los_Angeles", "PDT" to "America/Los_Angeles",
        "UK" to "Europe/London", "BST" to "Europe/London", "GMT" to "UTC", "UTC" to "UTC",
        "CET" to "Europe/Paris", "CEST" to "Europe/Paris",
    )
    /** "NFL 01:", "PPV 3 |", "ESPN+ 045 -": the slot a provider numbers its event channels by. */
    private val reSlot = Regex("^[^:|]{1,24}?\\d+\\s*[:|\\-]\\s*")
    private val reTrim = Regex("^[\\s@|:\\-–·,(\\[]+|[\\s@|:\\-–·,(\\[]+$")

    fun parse(name: String): Ev? {
        val t = reTime.find(name) ?: return null
        var h = t.groupValues[1].toInt(); val mi = t.groupValues[2].toInt()
        val ap = t.groupValues[3].lowercase().replace(".", "")
        if (ap == "pm" && h < 12) h += 12 else if (ap == "am" && h == 12) h = 0
        if (h > 23 || mi > 59) return null
        val z = reZone.find(name)
        val tz = TimeZone.getTimeZone(z?.let { zones[it.value] } ?: serverTz.ifBlank { askTz(); TimeZone.getDefault().id })
        val d = reDate.find(name)
        val cal = Calendar.getInstance(tz)
        cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, mi); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        val start = if (d != null) {
            val g = d.groupValues
            if (g[1].isNotEmpty()) cal.set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt())
            else {
                // Month first, as US providers write it; a two-digit year is this century.
                val y = g[6].toIntOrNull()?.let { if (it < 100) 2000 + it else it } ?: cal.get(Calendar.YEAR)
                cal.set(y, g[4].toInt() - 1, g[5].toInt())
            }
            cal.timeInMillis / 1000
        } else {
            // A time alone is the day's occurrence nearest to now: yesterday's, today's or tomorrow's.
            val today = cal.timeInMillis / 1000; val now = Epg.now()
            listOf(today - 86_400, today, today + 86_400).minBy { kotlin.math.abs(it - now) }
        }
        var title = name
        for (r in listOfNotNull(d?.range, t.range, z?.range).sortedByDescending { it.first }) title = title.removeRange(r)
        title = reTrim.replace(reSlot.replace(title.trim(), ""), "").replace(Regex("\\s{2,}"), " ")
        if (title.isBlank()) return null
        return Ev(title, start)
    }

    /** 0 still to come, 1 on now, 2 over. */
    fun state(e: Ev, nowSec: Long): Int = when {
        nowSec < e.start -> 0
        nowSec < e.start + LENGTH -> 1
        else -> 2
    }

    /** When the event is, as a line: "In 25 min", "Today 8:15 PM", "Sat 13 Apr 7:30 PM", "Started 8:15 PM". */
    fun line(e: Ev, nowSec: Long): String = when (state(e, nowSec)) {
        1 -> "Started " + clock(e.start)
        2 -> "Ended · " + whenText(e.start, nowSec)
        else -> if (e.start - nowSec < 3600) "In ${((e.start - nowSec) / 60).coerceAtLeast(1)} min" else whenText(e.start, nowSec)
    }

    /** "Today 8:15 PM", "Tomorrow 8:15 PM", "Yesterday …", else "Sat 13 Apr 8:15 PM", in this device's zone. */
    internal fun whenText(sec: Long, nowSec: Long): String {
        val day = { s: Long -> Calendar.getInstance().apply { timeInMillis = s * 1000 }.let { it.get(Calendar.YEAR) * 400 + it.get(Calendar.DAY_OF_YEAR) } }
        val lead = when (day(sec) - day(nowSec)) {
            0 -> "Today"; 1 -> "Tomorrow"; -1 -> "Yesterday"
            else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(sec * 1000))
        }
        return "$lead ${clock(sec)}"
    }

    private fun clock(sec: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(Date(sec * 1000))

    /** Asks the active live playlist's server for its zone, once per playlist. */
    private fun askTz() {
        val x = Repo.xtLive ?: return
        if (tzAsked == x.key) return
        tzAsked = x.key
        CoroutineScope(Dispatchers.Main.immediate).launch { serverTz = x.serverTz() }
    }
}

/** An ISO 8601 time ("2024-04-13T19:00:00Z", "+02:00", no zone = UTC, or a date alone); null when unreadable. */
fun parseIso(s: String): Date? {
    val t = s.trim().replace(Regex("Z$"), "+00:00")
    for (p in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
        val f = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
        val pos = ParsePosition(0)
        val d = f.parse(t, pos)
        if (d != null && pos.index == t.length) return d
    }
    return null
}

/** A sports event's start as a line ("Today 8:15 PM"); "" when unreadable. */
fun evTime(s: String): String = parseIso(s)?.let { Events.whenText(it.time / 1000, Epg.now()) } ?: ""
