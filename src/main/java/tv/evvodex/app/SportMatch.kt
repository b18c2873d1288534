/*
 * Matches sports events to channel names and ranks names for text search, with dates carried as
 * epoch days. Each channel name is parsed once into an Info (dead flag, home/away pairs, date,
 * folded tokens), and each team string is parsed once into a Tk (strong, weak, qualifier and
 * nickname tokens); both results are cached. channelsFor calls prepare once per event, then scores
 * every channel either by comparing team pairs through textScore, pairScore and sideScore, or by
 * counting event keywords when the event has no usable home and away. searchRank reuses the same
 * Info cache to give a lower-is-better relevance value to each name.
 */
package tv.evvodex.app

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Casamento de eventos esportivos com nomes de canais. Datas em **epochDay** (UTC).
 */
object SportMatch {

    // ---------------- helpers de cronologia (epochDay, UTC) ----------------

    /** (y,m,d) → dias desde 1970-01-01. */
    fun epochDay(y: Int, m: Int, d: Int): Long {
        // January and February count as months 13 and 14 of the previous year, so leap days fall
        // at the end of the counting year. Example: 1970-01-01 gives yy=1969, era=4, yoe=369,
        // doy=306, doe=135080, and 4*146097+135080-719468 = 0.
        val yy = (if (m <= 2) y - 1 else y).toLong()
        // Subtracting 399 before dividing makes the division round down for negative years, so era
        // stays correct before year 0.
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400                                    // [0, 399]
        // Counts days from March 1. For March, (m+9)%12 is 0, so doy = d-1; for example,
        // 2000-03-01 gives doy 0, doe 0 and a result of 11017.
        val doy = (153 * ((m + 9) % 12) + 2) / 5 + d - 1            // [0, 365]
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy             // [0, 146096]
        return era * 146097 + doe - 719468
    }

    // ---------------- texto / times ----------------

    private val reMarks = Regex("")
    /** Normaliza (NFD), aplica reMarks e passa para minúsculas. */
    fun fold(s: String): String {
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
        return reMarks.replace(n, "").lowercase()
    }

    private val reSplit = Regex("")
    private val reQ = Regex("")                 // tokenizador de query
    /**
     * A name counts as dead when it says there is no event, game or match, shows "TBD vs TBD", or
     * says offline, not live, coming soon or standby, in any letter case.
     */
    private val reDead = Regex(
        "(?i)(no\\s+(scheduled\\s+)?(event|events|game|games|match|matches|fixture)|" +
        "\\btbd\\s+v(s\\.?)?\\s+tbd\\b|\\boffline\\b|\\bnot\\s+live\\b|\\bcoming\\s+soon\\b|" +
        "\\bstandby\\b)"
    )
    private val reEmptySlot = Regex("")
    private val reStamp = Regex("")
    private val months = listOf("january","february","march","april","may","june","july",
        "august","september","october","november","december")
    /** "21 June 2026" / "5 July 2026" → epochDay. */
    private val reLongDate = Regex(
        "(?i)(\\d{1,2})\\s+(january|february|march|april|may|june|july|august|september|october|november|december)\\s+(\\d{4})"
    )

    /**
     * Only strings of 5 to 200 characters qualify; the other conditions look for match markers
     * such as " @ " or "versus".
     */
    fun hasVs(t: String): Boolean =
        t.length in 5..200 && (t.contains("", true) || t.contains("", true)
            || t.contains("", true) || t.contains(" @ ") || t.contains("")
            || t.contains("versus", true))
    private val reVs = Regex("")
    private val reParen = Regex("")
    private val reTrailDate = Regex("")

    private val reLeadTime = Regex("", RegexOption.IGNORE_CASE)

    // ---------------- tokens ----------------

    private val noise: Set<String> = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""
    )

    /** Conector fraco: muitos clubes compartilham, não identificam sozinhos. */
    private val weak: Set<String> = setOf(
        "united", "city", "real", "athletic", "sporting", "town", "rovers", "wanderers",
        "albion", "county", "north", "south", "east", "west", "new", "", "",
        "", "state", "university", "college", "olympic", "dynamo",
        "national", "", "olympique", "racing"
    )
    /** Abreviação/apelido → forma canônica. */
    private val alias: Map<String, String> = mapOf(
        "saint" to "", "" to "united", "" to "manchester", "spurs" to "tottenham",
        "wolves" to "wolverhampton", "" to "paris", "barca" to "barcelona",
        "bayern" to "bayern", "gunners" to "arsenal", "blues" to "blues",
        "" to "york", "" to "york", "" to "north", "" to "south",
        "bucks" to "bucks", "sixers" to "", "niners" to "", "" to "washington",
        "" to "southern", "" to "colorado", "" to "louisiana", "" to "carolina", "" to "central"
    )
    /** Qualificador que separa variantes com o mesmo núcleo. */
    private val qualRe = Regex("u\\d{2}|ii|iii|women|womens|woman|ladies|reserves|youth")

    // ---------------- nomes de time: pares, times, strong/weak (cache por nome) ----------------

    /** Código/abreviação → apelidos dos times. */
    val CODES: Map<String, List<String>> = buildMap {
        // Appends instead of replacing, so a code shared by several leagues keeps every nickname:
        // "min" ends up with wild, timberwolves and vikings, "buf" with sabres and bills, and
        // "col" with avalanche and rockies.
        fun add(vararg p: Pair<String, String>) { for ((k, v) in p) put(k, (get(k) ?: emptyList()) + v) }
        // NHL
        add("" to "ducks","" to "coyotes","" to "mammoth","" to "bruins","buf" to "sabres",
            "" to "flames","" to "hurricanes","" to "blackhawks","col" to "avalanche",
            "" to "jackets","" to "stars","" to "red wings",
            "" to "oilers","" to "panthers","" to "kings","min" to "wild",
            "" to "canadiens","" to "predators","" to "devils","" to "islanders",
            "" to "rangers","" to "senators","" to "flyers","" to "penguins",
            "" to "sharks","" to "kraken","" to "blues","" to "lightning",
            "" to "maple leafs","" to "canucks","" to "golden knights","" to "capitals",
            "" to "jets")
        // NBA
        add("" to "hawks","" to "nets","" to "hornets","" to "bulls","" to "cavaliers",
            "" to "mavericks","" to "nuggets","" to "pistons","" to "warriors",
            "" to "warriors","" to "rockets","" to "pacers","" to "clippers","" to "lakers",
            "" to "grizzlies","" to "heat","" to "bucks","min" to "timberwolves",
            "nop" to "pelicans","" to "knicks","" to "thunder","" to "magic",
            "" to "","" to "suns","" to "trail blazers","" to "kings",
            "" to "spurs","" to "raptors","" to "jazz","was" to "wizards",
            "" to "celtics")
        // NFL
        add("" to "cardinals","" to "falcons","" to "ravens","buf" to "bills",
            "" to "panthers","" to "bears","" to "bengals","" to "browns","" to "cowboys",
            "" to "broncos","" to "lions","" to "packers","" to "texans","" to "colts",
            "" to "jaguars","" to "chiefs","" to "raiders","" to "chargers","" to "rams",
            "" to "dolphins","min" to "vikings","" to "patriots","" to "saints",
            "" to "giants","" to "jets","" to "eagles","" to "steelers","" to "",
            "" to "seahawks","" to "buccaneers","" to "titans","was" to "commanders")
        // MLB
        add("" to "angels","" to "dodgers","" to "mets","" to "yankees","" to "cubs",
            "" to "white sox","" to "padres","" to "giants","" to "rangers","" to "rays",
            "" to "blue jays","" to "royals","" to "athletics","" to "orioles",
            "" to "brewers","" to "cardinals","" to "reds","" to "pirates","" to "nationals",
            "" to "diamondbacks","col" to "rockies","" to "mariners","" to "astros",
            "" to "marlins")
    }

    /**
     * Compares the suffixes that follow the common prefix. It does not check the length gap
     * itself, which is why tokEq only calls it when the lengths differ by at most one. Examples:
     * "rams" and "rims" stop at i=1 and both leave "ms"; "kings" and "king" stop at i=4 and both
     * leave an empty string.
     */
    private fun lev1(a: String, b: String): Boolean {   // distância de edição <= 1, sem alocar matriz
        if (a == b) return true
        var i = 0
        while (i < a.length && i < b.length && a[i] == b[i]) i++
        if (a.length == b.length) return a.substring(i + 1) == b.substring(i + 1)
        // s is the longer string. Its character at i is skipped as the inserted one, while the
        // shorter string keeps that position.
        val (s, l) = if (a.length > b.length) a to b else b to a
        return s.substring(i + 1) == l.substring(i)
    }

    /** Tokens de um time (tudo folded): strong (núcleo), weakT (termos comuns),
     *  qual (qualificadores) e nick (apelidos vindos de CODES). */
    class Tk(val strong: Set<String>, val weakT: Set<String>, val qual: Set<String>, val nick: Set<String>)

    /**
     * Only words longer than 5 characters (first branch) or 4 characters (second branch) are
     * shortened. When the second branch applies, a word ending in "ss" is returned unchanged.
     */
    private fun stem(s: String): String = when {
        s.length > 5 && s.endsWith("") -> s.dropLast(3) + ""
        s.length > 4 && s.endsWith("") -> if (!s.endsWith("ss")) s.dropLast(1) else s
        else -> s
    }

    /**
     * Each part where reVs matches is cut at the first match into home (before) and away (after).
     * Home keeps only the text after its last ':' and after its last " - ". Away is cut at its
     * first ':' only when the first space comes after that colon: "Lakers: Live" becomes "Lakers",
     * but "LA Lakers: Live" is kept whole. A pair is kept only if both sides are non-empty and
     * shorter than 60 characters.
     */
    fun pairsOf(text: String): List<Pair<String, String>> {
        var s = reParen.replace(text, " ")
        val out = ArrayList<Pair<String, String>>()
        for (seg in s.split(*charArrayOf())) {
            for (part in seg.split(*charArrayOf())) {
                val c = part; if (!reVs.containsMatchIn(c)) continue
                val m = reVs.find(c)!!
                var h = c.substring(0, m.range.first); var a = c.substring(m.range.last + 1)
                h = reLeadTime.replace(h, "")
                val i1 = h.lastIndexOf(':'); if (i1 >= 0) h = h.substring(i1 + 1)
                val i2 = h.lastIndexOf(" - "); if (i2 >= 0) h = h.substring(i2 + 3)
                a = reTrailDate.replace(a, "")
                val i3 = a.indexOf(':')
                if (i3 > 0 && a.indexOf(' ') > i3) a = a.substring(0, i3)
                h = h.trim(); a = a.trim()
                if (h.isNotEmpty() && a.isNotEmpty() && h.length < 60 && a.length < 60) out.add(h to a)
            }
        }
        return out
    }

    /**
     * isEvent is true when the name yields at least one pair or a date. toks holds the folded name
     * split into non-empty pieces, which searchRank uses.
     */
    class Info(val dead: Boolean, val pairs: List<Pair<String, String>>, val day: Long?, val isEvent: Boolean, val fold: String, val toks: List<String>)

    /** Cache por string de entrada. */
    private val infoCache = ConcurrentHashMap<String, Info>()

    /**
     * The cache has no size limit and stores every distinct name until clearCache runs.
     */
    fun info(name: String): Info {
        var inf = infoCache[name]
        if (inf == null) {
            inf = parseName(name)
            infoCache[name] = inf
        }
        return inf
    }

    private fun parseName(raw: String): Info {
        // The emptiness check runs on the trimmed name, while reDead checks the raw name.
        val dead = reDead.containsMatchIn(raw) || reEmptySlot.containsMatchIn(raw.trim())
        // data explícita via reStamp ou "D Month YYYY"
        var day = reStamp.find(raw)?.let { m -> epochDay(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) }
        // Used only when reStamp finds nothing. "5 July 2026" gives month index 6+1=7, so
        // epochDay(2026, 7, 5). mo is always at least 1 here, because the regex only matches
        // listed month names.
        if (day == null) reLongDate.find(raw)?.let { m ->
            val mo = months.indexOf(m.groupValues[2].lowercase()) + 1
            if (mo > 0) day = epochDay(m.groupValues[3].toInt(), mo, m.groupValues[1].toInt())
        }
        val pairs = pairsOf(raw)
        val folded = fold(raw)
        return Info(dead, pairs, day, pairs.isNotEmpty() || day != null,
            folded, reSplit.split(folded).filter { it.isNotEmpty() })
    }

    private val reOtherLang = Regex(
        "(?i)\\((esp|spanish|espa\\w*)\\)|\\ben espa|\\bespa[nñ]ol\\b|\\bspanish\\b|\\bem portugu|\\(fr\\)|\\bfrench\\b"
    )
    fun otherLang(name: String): Boolean = reOtherLang.containsMatchIn(name)

    private val reSportCat = Regex(
        "(?i)sport|nhl|nba|nfl|mlb|mls|soccer|football|espn|tsn|ncaa|wnba|premier|tennis|league|fox|dazn|bein|sky|tnt|peacock|paramount|victory|flo|hockey|basket|baseball|cricket|rugby|golf|pga|darts|ufc|boxing|wrestl|f1|racing|trillertv|max|vix|apple"
    )
    fun sportCat(cat: String): Boolean = reSportCat.containsMatchIn(cat)

    /** Canal de um dos times (nome sem confronto) numa categoria esportiva. */
    fun isTeamChannel(ev: Ev, name: String, cat: String): Boolean {
        if (!sportCat(cat)) return false
        val inf = info(name)
        if (inf.dead || inf.isEvent) return false
        val tk = teamTk(name.replace(Regex(""), " "))
        if (tk.strong.isEmpty() || tk.strong.size > 3) return false
        for (side in listOf(ev.home, ev.away)) {
            if (side.isBlank()) continue
            val stk = teamTk(side)
            if (stk.strong.isEmpty()) continue
            if (tk.strong.all { a -> stk.strong.any { tokEq(a, it) } } && tk.strong.any { it.length >= 4 }) return true
        }
        return false
    }

    /**
     * ht and at are either both set or both null.
     */
    class Prepared(val ht: Tk?, val at: Tk?, val kw: Set<String>)

    /** Resolve o par do Ev e já constrói os times (reusado em todos os canais). */
    fun prepare(ev: Ev): Prepared {
        var h = ev.home; var a = ev.away
        if (h.isBlank() || a.isBlank()) {
            val p = pairsOf(ev.name).firstOrNull(); if (p != null) { h = p.first; a = p.second }
        }
        val kw = teamTk(ev.name + " " + ev.league).strong.filter { it.length >= 4 }.toSet()
        val both = !h.isBlank() && !a.isBlank()
        return Prepared(if (both) teamTk(h) else null, if (both) teamTk(a) else null, kw)
    }

    /** Cache de tokenização por nome (limitado a 20 000 entradas). */
    private val tkCache = ConcurrentHashMap<String, Tk>()
    /**
     * Once the cache holds 20 000 entries, new names are built on every call and not stored.
     */
    fun teamTk(raw: String): Tk {
        var tk = tkCache[raw]
        if (tk == null) {
            tk = buildTeamTk(raw)
            if (tkCache.size < 20_000) tkCache[raw] = tk
        }
        return tk
    }

    private fun buildTeamTk(raw: String): Tk {
        val s = fold(raw).replace("&", " and ").replace(Regex(""), "").replace('_', ' ')
        val toks = reSplit.split(s).filter { !it.isBlank() }
        val strong = mutableSetOf<String>(); val weakT = mutableSetOf<String>()
        val qual = mutableSetOf<String>(); val nick = mutableSetOf<String>()
        // The last token is checked before the length filter, so the special-case branch can
        // record a qualifier even for a one-character word.
        for ((i, w) in toks.withIndex()) {
            val last = i == toks.size - 1
            if (w == "" && last) { qual.add(""); continue }
            if (w.length == 1) continue
            if (w.all { it.isDigit() }) continue                    // só dígitos: placar/ruído
            if (w in noise) continue
            // matches requires the whole token to be a qualifier, such as "u21" or "reserves". The
            // women and ladies spellings are mapped to shared forms, so variants compare equal in
            // sideScore.
            if (qualRe.matches(w)) {
                val wq = when (w) {
                    "ladies" -> ""
                    "womens" -> ""
                    "woman" -> ""
                    "women" -> ""
                    else -> w
                }
                qual.add(wq); continue
            }
            var al = ""
            if (w != "") {
                if (w == "") { weakT.add(""); strong.add("angeles"); continue }
                // An alias replaces the word outright, and the stem is used only when there is no
                // alias. Nicknames are looked up in CODES by the original word, not by the alias,
                // so "min" adds every stemmed nickname listed under it.
                al = alias[w] ?: stem(w)
                if (al !in weak) {
                    strong.add(al)
                    CODES[w]?.let { codes ->
                        nick.addAll(codes.flatMap { it.split(*charArrayOf()) }.map { stem(it) })
                    }
                    continue
                }
            }
            // Words that resolve to a weak term fall through here and never become strong.
            weakT.add(al)
        }
        return Tk(strong, weakT, qual, nick)
    }

    /**
     * Equal strings match. Strings of 4 or more characters match when one is a prefix of the other
     * ("totten" and "tottenham"). Strings of 5 or more characters match at edit distance 1. Pairs
     * of three characters or fewer match only when equal.
     */
    private fun tokEq(a: String, b: String): Boolean {
        if (a == b) return true
        val m = minOf(a.length, b.length)
        if (m >= 4 && (a.startsWith(b) || b.startsWith(a))) return true
        return m >= 5 && abs(a.length - b.length) <= 1 && lev1(a, b)
    }

    /**
     * Returns 1.0, 0.5, 0.4 or 0.0, multiplied by 0.4 when the qualifiers differ. If both sides
     * have weak terms and share none (one "United", the other "City"), the result is 0 even when
     * the strong tokens agree.
     */
    fun sideScore(team: Tk, side: Tk): Double {
        if (team.strong.isEmpty() || side.strong.isEmpty()) return 0.0
        // termos fracos dos dois lados sem nada em comum: times diferentes
        if (team.weakT.isNotEmpty() && side.weakT.isNotEmpty() && team.weakT.intersect(side.weakT).isEmpty()) return 0.0
        val nnick = side.strong + side.nick
        // fwd counts team strong tokens found among the side's strong tokens or nicknames. rev
        // counts side strong tokens found in the team, also accepting a side token that is a CODES
        // key whose stemmed nickname matches a team strong token.
        var fwd = 0; for (a in team.strong) if (nnick.any { tokEq(a, it) }) fwd++
        var rev = 0; for (b in side.strong) {
            if (team.strong.any { tokEq(b, it) }) { rev++; continue }
            if (CODES.containsKey(b)) { val cands = CODES[b]!!; if (cands.any { a -> team.strong.any { tokEq(stem(a), it) } }) rev++ }
        }
        var r = when {
            fwd == team.strong.size -> 1.0
            rev == side.strong.size && side.weakT.all { team.weakT.contains(it) } -> 1.0
            fwd < 1 && rev < 1 -> 0.0
            else -> 0.5
        }
        // A full match is lowered to 0.4 when the team has weak terms, the side has none, and some
        // side strong token has no counterpart in the team.
        if (r >= 1.0 && team.weakT.isNotEmpty() && side.weakT.isEmpty())
            for (b in side.strong) if (team.strong.none { tokEq(b, it) }) { r = 0.4; break }
        // Example: a full match of 1.0 becomes 0.4, and 0.5 becomes 0.2.
        if (r > 0.0 && team.qual != side.qual) r *= 0.4   // qualificadores diferentes reduzem a nota
        return r
    }

    /**
     * Returns the best pairScore over the given pairs. It returns 0 when no pair matches or when
     * prepare resolved no teams. Callers that pass the cached pairs and a Prepared avoid parsing
     * again.
     */
    fun textScore(ev: Ev, text: String, pairs: List<Pair<String, String>> = pairsOf(text), prepared: Prepared? = null): Double {
        val prep = prepared ?: prepare(ev)
        var r = 0.0
        for ((h, a) in pairs) {
            val ht = prep.ht; val at = prep.at
            if (ht != null && at != null)
                r = maxOf(r, pairScore(ev, ht, at, h, a))
        }
        if (r > 0.0) return r
        if (prep.ht != null) return 0.0
        return r
    }

    /** Pontuação de um par de texto contra os dois times, nas duas ordens. */
    private fun pairScore(ev: Ev, ht: Tk, at: Tk, h: String, a: String): Double {
        val th = teamTk(h); val ta = teamTk(a)
        // Two full sides give 1.0, and a sum of at least 1.45 gives 0.75: 1.0+0.5 gives 0.75, but
        // 1.0+0.4 or 0.5+0.5 give 0. The swapped order covers names that list the away team first.
        fun both(s1: Double, s2: Double): Double = if (s1 >= 1.0 && s2 >= 1.0) 1.0 else if (s1 + s2 >= 1.45) 0.75 else 0.0
        return maxOf(both(sideScore(ht, th), sideScore(at, ta)), both(sideScore(ht, ta), sideScore(at, th)))
    }

    /** Tokens de busca (texto folded). */
    fun queryTokens(q: String): List<String> = reQ.split(fold(q)).filter { it.isNotEmpty() }

    /** Ranking de relevância (null = não casa; menor = melhor). `now` em epochDay. */
    fun searchRank(queryToks: List<String>, name: String, rawFold: String, now: Long): Int? {
        // Every query token must match ('+' is trimmed). An exact token costs 0, a token prefix 1,
        // a substring of the folded name 3, and a substring of rawFold 6, the last only for tokens
        // of 3 or more characters. A date more than one day from now adds 500 and a date within
        // one day subtracts 30. Example: score 1, a 20-character name dated today gives 20+100-30
        // = 90.
        if (queryToks.isEmpty()) return null
        val inf = info(name)
        if (inf.dead) return null
        var score = 0
        for (qt in queryToks) {
            val t = qt.trim('+'); if (t.isEmpty()) continue
            val pts = when {
                t in inf.toks -> 0
                inf.toks.any { it.startsWith(t) } -> 1
                t in inf.fold -> 3
                t.length >= 3 && t in rawFold -> 6
                else -> return null       // AND: todos os tokens precisam casar
            }
            score += pts
        }
        val dayPts = inf.day?.let { d -> if (abs(d - now) > 1) 500 else -30 } ?: 0
        return minOf(name.length, 99) + (score * 100 + dayPts)          // canônico (curto) vence empate
    }

    class Ev(val home: String, val away: String, val name: String, val sport: String, val league: String, val day: Long?)
    class Found(val idx: Int, val score: Double, val why: String)

    /**
     * Uses one of two modes. With both teams known, it keeps live names that have pairs, scores
     * them with textScore and adds 0.05 for a date equal to the event's. Otherwise, with at least
     * 2 keywords, it needs at least 2 keyword hits and a hit ratio of at least 0.6: 2 of 3 gives
     * score 0.72, while 2 of 4 is rejected. In both modes, names dated more than one day from the
     * event are skipped, and if neither mode applies the list is empty.
     */
    fun channelsFor(ev: Ev, names: List<String>, cats: List<String>): List<Found> {
        val prepared = prepare(ev)
        val out = ArrayList<Found>()
        if (prepared.ht != null && prepared.at != null) {
            for (i in names.indices) {
                val inf = info(names[i])
                if (inf.dead || inf.pairs.isEmpty()) continue
                if (ev.day != null && inf.day != null && abs(inf.day - ev.day) > 1) continue
                val s = textScore(ev, names[i], inf.pairs, prepared); if (s <= 0.0) continue
                val bonus = if (ev.day != null && inf.day == ev.day) 0.05 else 0.0
                out.add(Found(i, s + bonus, "Event channel" + (cats.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { "" + it } ?: "")))
            }
        } else if (prepared.kw.size >= 2) {
            for (i in names.indices) {
                val inf = info(names[i])
                if (inf.dead) continue
                if (ev.day != null && inf.day != null && abs(inf.day - ev.day) > 1) continue
                val ntk = teamTk(names[i])
                // sem confronto: conta as palavras-chave do evento presentes no nome do canal
                val dup = prepared.kw.count { k -> ntk.strong.any { t -> tokEq(k, t) } }
                if (dup >= 2 && dup.toDouble() / prepared.kw.size >= 0.6) out.add(Found(i,
                    0.70 + 0.01 * dup,
                    "Event channel" + (cats.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { "" + it } ?: "")))
            }
        }
        /**
         * The 0.10 penalty for other-language names affects only the order, not the stored score.
         * Ties go to the shorter name.
         */
        return out.sortedWith(compareByDescending<Found> { it.score - (if (otherLang(names[it.idx])) 0.10 else 0.0) }
            .thenBy { names[it.idx].length })
    }

    /**
     * Only the Info cache is cleared; team tokens stay cached.
     */
    fun clearCache() { infoCache.clear() }
}
