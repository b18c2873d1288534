#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, for runs and tests only (never shipped):

- the Xtream-style IPTV provider: player_api.php, xmltv.php and the stream paths
  /live, /movie, /series, /timeshift and /streaming/timeshift.php;
- the provider's panel: {panel}/api/v1/... (config, login, session, profiles, ratings,
  requests, channel reports, trending, tutorials, VPN, sync, premium, notices, update, bug report).

It serves the made-up data in stubs/data.json on 127.0.0.1 and keeps what the app sends
(devices, requests, reports, sync copies) in memory only. Start it with

    python3 stubs/standin.py --port 8099

and point the app at it with a config.json asset whose panel_url is http://127.0.0.1:8099.
Nothing over HTTP makes an account paid: tests that need Premium set "premium" in the data.
"""
import argparse, base64, hashlib, json, os, re, secrets, struct, threading, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit
from xml.sax.saxutils import escape, quoteattr
from zoneinfo import ZoneInfo

HERE = os.path.dirname(os.path.abspath(__file__))
D, BASE, LOCK = {}, "", threading.Lock()
TOKENS = {}                                  # bearer token -> (code, device ref)
REQUESTS, REPORTS, BUGS, CONSENTS = [], [], [], []
HITS = {}  # requests per path, for tests (GET /_test/hits)
SYNC = {}                                    # code -> {"account": snapshot, "devices": {key: snapshot}}

def now():
    return int(time.time())

def stamp():
    return datetime.fromtimestamp(now(), timezone.utc).strftime("%Y-%m-%d %H:%M")

def norm(title):
    """Title key as the app's requestTitle leaves it: tags, |EN|, (year) and a 'EN - ' lead dropped."""
    s = re.sub(r"\[[^\]]*]|\|[A-Za-z]{2,4}\||\((?:19|20)\d{2}\)", " ", str(title or ""))
    s = re.sub(r"^\s*[A-Z]{2,3}\s*[-:|]\s+", "", s)
    return re.sub(r"[^a-z0-9]+", "", s.lower())

class Err(Exception):
    def __init__(self, status, code, msg, **extra):
        super().__init__(msg)
        self.status, self.body = status, {"ok": False, "error": msg, "code": code, **extra}

# ── placeholder media, made in code ───────────────────────────────────────────
def crc_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return struct.pack(">I", crc)

def ts_packet(pid, payload=b"", start=False):
    head = bytes([0x47, (0x40 if start else 0) | (pid >> 8), pid & 0xFF, 0x10])
    return head + payload + b"\xff" * (184 - len(payload))

def pcr_packet(secs):
    """An adaptation-field-only packet on PID 0x100 carrying a PCR (90 kHz base) at secs."""
    base = secs * 90000
    pcr = bytes([base >> 25 & 0xFF, base >> 17 & 0xFF, base >> 9 & 0xFF, base >> 1 & 0xFF, (base & 1) << 7 | 0x7E, 0])
    return bytes([0x47, 0x01, 0x00, 0x20, 183, 0x10]) + pcr + b"\xff" * 176

def make_ts(secs=0):
    """PAT and an empty PMT (program 1 on PID 0x1000), then null packets: a valid, tiny MPEG-TS.
    With secs, the PMT names PID 0x100 for the clock and a PCR every 10 s gives the file a length
    the player can seek in, so it plays that long instead of ending at once."""
    pat = bytes([0x00, 0xB0, 13, 0x00, 0x01, 0xC1, 0, 0, 0x00, 0x01, 0xF0, 0x00])
    pmt = bytes([0x02, 0xB0, 13, 0x00, 0x01, 0xC1, 0, 0, 0xE1 if secs else 0xFF, 0x00 if secs else 0xFF, 0xF0, 0x00])
    out = ts_packet(0, b"\0" + pat + crc_mpeg(pat), True) + ts_packet(0x1000, b"\0" + pmt + crc_mpeg(pmt), True)
    return out + (b"".join(pcr_packet(t) for t in range(1, secs + 2, 10)) if secs else ts_packet(0x1FFF) * 5)

def make_png(name, size=64):
    rgb = hashlib.sha1(name.encode()).digest()[:3]
    raw = b"".join(b"\0" + rgb * size for _ in range(size))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

TS = make_ts()
LONG_TS = make_ts(3600)   # an hour long and seekable: live, catch-up, movies and episodes

def update_file(u):
    return ("stand-in update package %s (%d)\n" % (u["name"], u["code"])).encode() * 64

# ── provider (Xtream) ─────────────────────────────────────────────────────────
def account(user, pw):
    return next((a for a in D["provider"]["accounts"] if a["username"] == user and a["password"] == pw), None)

def sees(a, cat):
    return not a.get("categories") or cat in a["categories"]

def zone():
    return ZoneInfo(D["provider"]["timezone"])

def progs(epg, t0, t1):
    """Programmes of a channel between t0 and t1: the data's schedule repeated from midnight UTC."""
    sched = D["schedules"].get(epg) or []
    cycle = sum(p["mins"] for p in sched) * 60
    if not cycle:
        return []
    day0 = now() // 86400 * 86400
    t, out = day0 - ((day0 - t0) // cycle + 1) * cycle, []
    while t < t1:
        for p in sched:
            end = t + p["mins"] * 60
            if end > t0 and t < t1:
                out.append((t, end, p))
            t = end
    return out

def user_info(a):
    t = now()
    return {"user_info": {"username": a["username"], "password": a["password"], "message": "", "auth": 1,
                          "status": "Active", "exp_date": str(START + a.get("exp_days", 365) * 86400),
                          "is_trial": "0", "active_cons": "0", "created_at": str(START - 86400 * 30),
                          "max_connections": str(a["max_connections"]), "allowed_output_formats": ["m3u8", "ts"]},
            "server_info": {"url": "127.0.0.1", "port": str(PORT), "https_port": "", "server_protocol": "http",
                            "rtmp_port": "", "timezone": D["provider"]["timezone"], "timestamp_now": t,
                            "time_now": datetime.fromtimestamp(t, zone()).strftime("%Y-%m-%d %H:%M:%S")}}

def cats(a, key):
    return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in D[key] if sees(a, c["id"])]

def live_row(c, i):
    return {"num": c["num"], "name": c["name"], "stream_type": "live", "stream_id": c["id"], "stream_icon": c["icon"],
            "epg_channel_id": c["epg"] or None, "added": str(START - 86400 * 100), "category_id": c["cat"],
            "custom_sid": "", "tv_archive": 1 if c["archive_days"] else 0, "direct_source": "",
            "tv_archive_duration": c["archive_days"]}

def vod_row(m, i):
    return {"num": i + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["id"], "stream_icon": m["icon"],
            "rating": str(m["rating"]), "rating_5based": round(m["rating"] / 2, 1), "year": m["year"],
            "added": str(START - m["added_days_ago"] * 86400), "category_id": m["cat"],
            "container_extension": m["ext"], "custom_sid": "", "direct_source": ""}

def series_row(s, i):
    return {"num": i + 1, "name": s["name"], "series_id": s["id"], "cover": s["icon"], "plot": s["plot"],
            "cast": s["cast"], "director": s["director"], "genre": s["genre"], "releaseDate": s["year"] + "-01-01",
            "last_modified": str(START - s["modified_days_ago"] * 86400), "rating": str(s["rating"]),
            "rating_5based": round(s["rating"] / 2, 1), "backdrop_path": [s["backdrop"]] if s["backdrop"] else [],
            "youtube_trailer": s["trailer"], "episode_run_time": "45", "category_id": s["cat"]}

LISTS = {"get_live_streams": ("channels", live_row), "get_vod_streams": ("movies", vod_row),
         "get_series": ("series", series_row)}
CATS = {"get_live_categories": "live_categories", "get_vod_categories": "vod_categories",
        "get_series_categories": "series_categories"}

def visible(a, key):
    return [x for x in D[key] if sees(a, x["cat"])]

def find(a, key, i):
    return next((x for x in visible(a, key) if str(x["id"]) == str(i)), None)

def episodes(a):
    return {e["id"]: e for s in visible(a, "series") for eps in s["seasons"].values() for e in eps}

def player_api(q):
    a = account(q.get("username", ""), q.get("password", ""))
    if not a:
        return {"user_info": {"auth": 0}}
    act = q.get("action", "")
    if act == "":
        return user_info(a)
    if act in CATS:
        return cats(a, CATS[act])
    if act in LISTS:
        key, row = LISTS[act]
        items = [x for x in visible(a, key) if not q.get("category_id") or x["cat"] == q["category_id"]]
        return [row(x, i) for i, x in enumerate(items)]
    if act == "get_vod_info":
        m = find(a, "movies", q.get("vod_id"))
        if not m:
            return {"info": [], "movie_data": []}
        return {"info": {"name": m["name"], "movie_image": m["icon"], "backdrop_path": [m["backdrop"]] if m["backdrop"] else [],
                         "plot": m["plot"], "cast": m["cast"], "director": m["director"], "genre": m["genre"],
                         "releasedate": m["year"] + "-01-01", "duration": m["duration"], "rating": str(m["rating"]),
                         "youtube_trailer": m["trailer"]},
                "movie_data": {"stream_id": m["id"], "name": m["name"], "added": str(START - m["added_days_ago"] * 86400),
                               "category_id": m["cat"], "container_extension": m["ext"], "custom_sid": "", "direct_source": ""}}
    if act == "get_series_info":
        s = find(a, "series", q.get("series_id"))
        if not s:
            return {"seasons": [], "info": [], "episodes": []}
        eps = {n: [{"id": str(e["id"]), "episode_num": k + 1, "title": e["title"], "container_extension": "mkv",
                    "season": int(n), "added": str(START - 86400 * 10), "custom_sid": "", "direct_source": "",
                    "info": {"plot": e["plot"], "movie_image": s["icon"], "duration_secs": e["mins"] * 60,
                             "duration": "00:%02d:00" % e["mins"]}} for k, e in enumerate(lst)]
               for n, lst in s["seasons"].items()}
        seasons = [{"season_number": int(n), "name": "Season " + n, "episode_count": len(l), "cover": s["icon"]}
                   for n, l in s["seasons"].items()]
        return {"seasons": seasons, "info": {**series_row(s, 0), "name": s["name"]}, "episodes": eps}
    if act == "get_short_epg":
        c = find(a, "channels", q.get("stream_id"))
        if not c:
            return {"epg_listings": []}
        t, z, limit = now(), zone(), int(q.get("limit") or 4)
        fmt = lambda x: datetime.fromtimestamp(x, z).strftime("%Y-%m-%d %H:%M:%S")
        b64 = lambda s: base64.b64encode(s.encode()).decode()
        rows = progs(c["epg"], t, t + 2 * 86400)[:limit]
        return {"epg_listings": [{"id": str(s), "epg_id": "1", "title": b64(p["title"]), "lang": "en", "start": fmt(s),
                                  "end": fmt(e), "description": b64(p["desc"]), "channel_id": c["epg"],
                                  "start_timestamp": str(s), "stop_timestamp": str(e)} for s, e, p in rows]}
    return []

def xmltv(a):
    t, f = now(), lambda x: datetime.fromtimestamp(x, timezone.utc).strftime("%Y%m%d%H%M%S +0000")
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="standin">']
    chans = [c for c in visible(a, "channels") if c["epg"]]
    for c in chans:
        out.append('<channel id=%s><display-name>%s</display-name><icon src=%s/></channel>'
                   % (quoteattr(c["epg"]), escape(c["name"]), quoteattr(c["icon"])))
    for c in chans:
        for s, e, p in progs(c["epg"], t - 86400, t + 86400):
            rating = "<rating><value>%s</value></rating>" % escape(p["rating"]) if p.get("rating") else ""
            out.append('<programme start="%s" stop="%s" channel=%s><title lang="en">%s</title><desc lang="en">%s</desc>%s</programme>'
                       % (f(s), f(e), quoteattr(c["epg"]), escape(p["title"]), escape(p["desc"]), rating))
    return ("\n".join(out + ["</tv>"]) + "\n").encode()

def m3u8(i, live):
    seq = now() // 2 if live else 0
    segs = "".join("#EXTINF:2.0,\n%s.ts?seg=%d\n" % (i, seq + k) for k in range(3))
    return ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:%d\n%s%s"
            % (seq, segs, "" if live else "#EXT-X-ENDLIST\n")).encode()

def stream(parts, q):
    """(status, type, body) for /live|movie|series/U/P/ID.ext, /timeshift/U/P/MINS/START/ID.ts and timeshift.php."""
    kind = parts[0]
    if kind == "streaming":
        user, pw, sid, start, mins = (q.get(k, "") for k in ("username", "password", "stream", "start", "duration"))
        name = sid + ".ts"
    elif kind == "timeshift" and len(parts) == 6:
        user, pw, mins, start, name = parts[1:]
    elif len(parts) == 4:
        user, pw, name = parts[1:]
    else:
        return 404, "text/plain", b"not found\n"
    a = account(user, pw)
    if not a:
        return 401, "text/plain", b"wrong username or password\n"
    i, _, ext = name.rpartition(".")
    item = (find(a, "channels", i) if kind in ("live", "timeshift", "streaming") else find(a, "movies", i)
            if kind == "movie" else episodes(a).get(int(i)) if i.isdigit() else None)
    if not item or (kind == "live" and ext not in ("ts", "m3u8")):
        return 404, "text/plain", b"unknown stream\n"
    if kind in ("timeshift", "streaming"):
        try:
            at = int(datetime.strptime(start, "%Y-%m-%d:%H-%M").replace(tzinfo=zone()).timestamp())
            mins = int(mins)
        except ValueError:
            return 400, "text/plain", b"bad start or duration\n"
        if not item["archive_days"] or mins <= 0 or not now() - item["archive_days"] * 86400 <= at <= now() + 60:
            return 404, "text/plain", b"not in the archive\n"
    if ext == "m3u8":
        return 200, "application/vnd.apple.mpegurl", m3u8(i, kind == "live")
    return 200, "video/mp2t", TS if "seg" in q else LONG_TS

# ── panel (api/v1) ────────────────────────────────────────────────────────────
def code_of(c):
    k = re.sub(r"[\s-]", "", str(c or "")).upper()
    return next((x for x in D["codes"] if x["code"] == k), None)

def who(h, need=True):
    """(code entry, device) for the bearer token; (None, None) or 401 when it names no signed-in device."""
    tok = h.headers.get("Authorization", "")[7:].strip()
    with LOCK:
        ref = TOKENS.get(tok)
        c = code_of(ref[0]) if ref else None
        dev = next((d for d in c["devices"] if d["ref"] == ref[1]), None) if c else None
    if not dev and need:
        raise Err(401, "unauthorized", "Your session has ended. Please sign in again.")
    return (c, dev) if dev else (None, None)

def feature(k):
    if not D["config"]["features"].get(k):
        raise Err(403, "disabled", "This is turned off by your provider.")

def public(d):
    return {k: d.get(k, "") for k in ("ref", "name", "platform", "app_version", "last_seen")}

def session_of(c, tok):
    return {"token": tok, "client": {"name": c["client"]}, "brand": D["brand"],
            "services": c["services"], "systems": c["systems"]}

def valid_code(b):
    c = code_of(b.get("code"))
    if not c:
        raise Err(404, "invalid_code", "That activation code isn't valid. Check it and try again.")
    return c

def p_login(h, q, b, _c, _d):
    c, did = valid_code(b), str(b.get("device_id", ""))
    with LOCK:
        dev = next((d for d in c["devices"] if did and d.get("device_id") == did), None)
        if not dev:
            if len(c["devices"]) >= c["max_devices"]:
                raise Err(403, "device_limit", "This code is already in use on %d device(s). Remove one to sign in here."
                          % len(c["devices"]), devices=[public(d) for d in c["devices"]], max_devices=c["max_devices"])
            dev = {"ref": max([d["ref"] for d in c["devices"]] + [0]) + 1, "device_id": did}
            c["devices"].append(dev)
        dev.update(name=b.get("nickname", ""), platform=b.get("platform", ""), app_version=b.get("app_version", ""),
                   hw=b.get("hw", ""), mac=b.get("mac", ""), last_seen=stamp())
        tok = secrets.token_hex(20)
        TOKENS[tok] = (c["code"], dev["ref"])
    return session_of(c, tok)

def p_login_remove(h, q, b, _c, _d):
    c = valid_code(b)
    with LOCK:
        left = [d for d in c["devices"] if d["ref"] != b.get("ref")]
        if len(left) == len(c["devices"]):
            raise Err(404, "not_found", "That device is no longer signed in.")
        c["devices"][:] = left
    return {}

def p_session(h, q, b, c, dev):
    dev["last_seen"] = stamp()
    return session_of(c, h.headers["Authorization"][7:].strip())

def p_logout(h, q, b, c, dev):
    with LOCK:
        c["devices"].remove(dev)
    return {}

def p_redeem(h, q, b, c, dev):
    if not str(b.get("key", "")).strip():
        raise Err(400, "missing_key", "Enter your key first.")
    raise Err(400, "invalid_key", "That key isn't valid.")

def p_trial(h, q, b, c, dev):
    raise Err(403, "trial_unavailable", "Free trials aren't offered by this provider.")

def p_profiles_reset(h, q, b, c, dev):
    c["reset_at"] = now()
    return {"reset_at": c["reset_at"]}

def merge(a, b):
    """The app's own merge: a set entry with the larger |time| wins, a kv entry with a later t, cfg from b."""
    out = {"v": 1, "set": {}, "kv": {}, "cfg": {}}
    for part in (a or {}, b or {}):
        for k, v in (part.get("set") or {}).items():
            if k not in out["set"] or abs(v) > abs(out["set"][k]):
                out["set"][k] = v
        for k, e in (part.get("kv") or {}).items():
            if k not in out["kv"] or e.get("t", 0) > out["kv"][k].get("t", 0):
                out["kv"][k] = e
        out["cfg"].update(part.get("cfg") or {})
    return out

def sync_of(q, b, c, dev):
    """The code's sync store and this device's key (same hardware), or premium_required."""
    if not c.get("premium"):
        raise Err(403, "premium_required", "Cloud sync needs Premium.")
    hw, mac = q.get("hw", b.get("hw", "")), q.get("mac", b.get("mac", ""))
    return SYNC.setdefault(c["code"], {"account": None, "devices": {}}), (f"{hw}|{mac}" if hw or mac else "ref:%d" % dev["ref"])

def p_sync_push(h, q, b, c, dev):
    s, key = sync_of(q, b, c, dev)
    shared = b.get("shared", True) is not False
    with LOCK:
        s["devices"][key] = merge(s["devices"].get(key), b.get("data"))
        if shared:
            s["account"] = merge(s["account"], b.get("data"))
    return {"reset_at": c.get("reset_at", 0), **({"account": s["account"]} if shared else {})}

def p_sync_restore(h, q, b, c, dev):
    s, key = sync_of(q, b, c, dev)
    return {"found": key in s["devices"], "device": s["devices"].get(key), "account": s["account"]}

def p_ratings(h, q, b, c, dev):
    items = b.get("items")
    if not isinstance(items, list) or len(items) > 100:
        raise Err(400, "bad_request", "Send a list of at most 100 items.")
    if not D["config"]["features"].get("ratings"):
        return {"on": False, "a": []}
    ages = []
    for it in items:
        kind, title, year = (list(it) + ["", "", 0])[:3] if isinstance(it, list) else ("", "", 0)
        pool = D["movies"] if kind == "m" else D["series"] if kind == "s" else []
        hit = next((x for x in pool if norm(x["name"]) == norm(title) and (not year or str(year) == x["year"])), None)
        ages.append(hit["age"] if hit else -1)
    return {"on": True, "a": ages}

def p_requests_info(h, q, b, c, dev):
    t, y = norm(q.get("title")), int(q.get("year") or 0)
    hit = next((x for x in D["tmdb"] if x["kind"] == q.get("kind", "show") and norm(x["title"]) == t
                and (not y or abs(x["year"] - y) <= 1)), None)
    seen = [{k: v for k, v in r.items() if k != "key"} for r in REQUESTS if norm(r.get("title")) == t]
    if not hit:
        return {"found": False, "requested": seen}
    return {"found": True, "tmdb": hit["tmdb"], "title": hit["title"], "year": hit["year"], "seasons": hit["seasons"],
            "requested": seen}

def p_requests(h, q, b, c, dev):
    feature("requests")
    if not str(b.get("title", "")).strip() or b.get("kind") not in ("movie", "show"):
        raise Err(400, "bad_request", "A request needs a kind (movie or show) and a title.")
    key = json.dumps([b["kind"], norm(b["title"]), b.get("year", 0), b.get("rtype", "title"), b.get("missing")], sort_keys=True)
    with LOCK:
        old = next((r for r in REQUESTS if r["key"] == key), None)
        if old:
            return {"id": old["id"], "already": True, "state": old["state"]}
        REQUESTS.append({**b, "key": key, "id": len(REQUESTS) + 1, "state": "requested", "at": stamp(),
                         "client": c["client"], "device": dev["name"]})
        return {"id": len(REQUESTS), "already": False, "state": "requested"}

def keep(store, b, c):
    with LOCK:
        store.append({**b, "id": len(store) + 1, "at": stamp(), "client": c["client"] if c else ""})
        return {"id": len(store)}

def p_channelreport(h, q, b, c, dev):
    feature("channel_report")
    if not b.get("issues") and not str(b.get("note", "")).strip():
        raise Err(400, "empty", "Tick what you are seeing first.")
    return keep(REPORTS, b, c)

def p_bugreport(h, q, b, c, dev):
    feature("feature_request" if b.get("feature") else "bug_report")
    if not str(b.get("text", "")).strip():
        raise Err(400, "empty", "Describe what happened first.")
    return keep(BUGS, b, c)

def p_trending(h, q, b, c, dev):
    feature("trending")
    t = {"movies": "movie", "shows": "show", "series": "show", "tv": "show"}.get(q.get("type", ""), q.get("type", ""))
    return {"credit": D["trending"]["credit"], "items": D["trending"].get(t, [])}

def p_tutorials(h, q, b, c, dev):
    return {"base": BASE + "/tutorials/", "cats": D["tutorials"]["cats"], "lessons": D["tutorials"]["lessons"]}

def lesson(i):
    if i not in D["tutorials"]["bodies"]:
        raise Err(404, "not_found", "That lesson is gone.")
    return {"id": i, **D["tutorials"]["bodies"][i]}

def p_vpn_profiles(h, q, b, c, dev):
    feature("vpn")
    return {"ip": h.client_address[0], "profiles": D["vpn"]}

def p_vpn_profile(h, q, b, c, dev, pid):
    feature("vpn")
    p = next((x for x in D["vpn"] if str(x["id"]) == pid), None)
    if not p:
        raise Err(404, "not_found", "That server is no longer offered.")
    key = lambda: base64.b64encode(secrets.token_bytes(32)).decode()
    if p["protocol"] == "wireguard":
        cfg = ("[Interface]\nPrivateKey = %s\nAddress = 10.66.0.%d/32\nDNS = 1.1.1.1\n\n[Peer]\nPublicKey = %s\n"
               "AllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = %s:%d\nPersistentKeepalive = 25\n"
               % (key(), 1 + dev["ref"] % 250, key(), p["host"], p["port"]))
    else:
        cfg = "client\ndev tun\nproto tcp\nremote %s %d\nnobind\npersist-key\npersist-tun\n# stand-in: %s\n" % (
            p["host"], p["port"], p["name"])
    return {"id": p["id"], "name": p["name"], "protocol": p["protocol"], "config": cfg}

def p_update(h, q, b, c, dev):
    u = D["updates"].get(q.get("channel") or "stable")
    if not u or u["code"] <= int(q.get("vc") or 0):
        return {"update": None}
    data = update_file(u)
    return {"update": {**u, "size": len(data), "sha256": hashlib.sha256(data).hexdigest(),
                       "url": "%s/updates/app-%d.apk" % (BASE, u["code"])}}

def p_dvr_consent(h, q, b, c, dev):
    with LOCK:
        CONSENTS.append({**b, "at": now(), "device": dev["name"] if dev else ""})
    return {"at": now()}

# (method, path) -> (who may call: "tok" bearer token, "opt" token if any, "uid" the brand uid, "" anyone; handler)
PANEL = {
    ("GET", "config"): ("uid", lambda h, q, b, c, d: D["config"]),
    ("POST", "login"): ("", p_login), ("POST", "login/remove"): ("", p_login_remove),
    ("GET", "session"): ("tok", p_session), ("POST", "logout"): ("tok", p_logout),
    ("GET", "premium/status"): ("tok", lambda h, q, b, c, d: {"active": bool(c.get("premium")), "trial_available": False,
                                                               "trial_days": 0, "buy_url": D["premium"]["buy_url"]}),
    ("POST", "premium/trial"): ("tok", p_trial), ("POST", "premium/redeem"): ("tok", p_redeem),
    ("GET", "profiles/state"): ("tok", lambda h, q, b, c, d: {"premium": bool(c.get("premium")), "reset_at": c.get("reset_at", 0),
                                                              "features": D["config"]["profile_features"]}),
    ("POST", "profiles/reset"): ("tok", p_profiles_reset),
    ("POST", "sync/push"): ("tok", p_sync_push), ("GET", "sync/restore"): ("tok", p_sync_restore),
    ("GET", "sync/pull"): ("tok", lambda h, q, b, c, d: {"account": sync_of(q, b, c, d)[0]["account"]}),
    ("POST", "ratings"): ("tok", p_ratings), ("POST", "ratings/pub"): ("uid", p_ratings),
    ("GET", "requests/info"): ("tok", p_requests_info), ("POST", "requests"): ("tok", p_requests),
    ("GET", "channelreport/issues"): ("tok", lambda h, q, b, c, d: {"issues": D["channel_issues"]}),
    ("POST", "channelreport"): ("tok", p_channelreport),
    ("GET", "trending"): ("opt", p_trending),  # own playlists ask too, and they carry no token
    ("GET", "tutorials"): ("tok", p_tutorials), ("GET", "tutorials/pub"): ("uid", p_tutorials),
    ("GET", "tutorials/lesson"): ("tok", lambda h, q, b, c, d: lesson(q.get("id", ""))),
    ("GET", "tutorials/pub-lesson"): ("uid", lambda h, q, b, c, d: lesson(q.get("id", ""))),
    ("GET", "vpn/profiles"): ("tok", p_vpn_profiles),
    ("GET", "notices"): ("tok", lambda h, q, b, c, d: {"notices": [n for n in sorted(D["notices"], key=lambda n: n["id"])
                                                                   if n["id"] > int(q.get("since") or 0)]}),
    ("GET", "update"): ("opt", p_update),  # own playlists check for updates too
    ("POST", "bugreport"): ("opt", p_bugreport), ("POST", "dvr/consent"): ("opt", p_dvr_consent),
}

def panel_call(h, method, path, q, b):
    m = re.fullmatch(r"vpn/profile/(\w+)", path)
    mode, fn = ("tok", lambda *a: p_vpn_profile(*a, m.group(1))) if m and method == "GET" else PANEL.get((method, path), (None, None))
    if not fn:
        raise Err(404, "not_found", "Unknown path: %s %s" % (method, path))
    if mode == "uid" and q.get("uid", b.get("uid", "")) not in ("", D["brand"]["uid"]):
        raise Err(404, "unknown_uid", "This app is not linked to this provider.")
    c, dev = who(h, need=mode == "tok") if mode in ("tok", "opt") else (None, None)
    return fn(h, q, b, c, dev)

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def panel(self, path, q):
        try:
            n = int(self.headers.get("Content-Length") or 0)
            try:
                b = json.loads(self.rfile.read(n) if n else b"{}")
            except ValueError:
                raise Err(400, "bad_request", "The request body is not JSON.")
            status, out = 200, {"ok": True, **panel_call(self, self.command, path, q, b if isinstance(b, dict) else {})}
        except Err as e:
            status, out = e.status, e.body
        except Exception as e:  # a slip in the stand-in shows as a panel error, not a dropped connection
            status, out = 500, {"ok": False, "error": "Stand-in error: %r" % e, "code": "server_error"}
        self.send(status, "application/json", json.dumps(out).encode())

    def route(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        parts = [unquote_plus(p) for p in u.path.strip("/").split("/")]
        if u.path == "/_test/hits":
            with LOCK:
                return self.send(200, "application/json", json.dumps(HITS).encode())
        if u.path == "/_test/bugs":  # the bug reports and feature requests received, for tests
            with LOCK:
                return self.send(200, "application/json", json.dumps(BUGS).encode())
        if u.path == "/_test/notices":  # the operator's notices: a POST sends a new list, for tests
            if self.command == "POST":
                with LOCK:
                    D["notices"] = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
            return self.send(200, "application/json", json.dumps(D["notices"]).encode())
        with LOCK:
            HITS[u.path] = HITS.get(u.path, 0) + 1
        if u.path.startswith("/api/v1/brand/") and u.path.endswith(".png"):
            return self.send(200, "image/png", make_png(u.path))
        if u.path.startswith("/api/v1/"):
            return self.panel(u.path[len("/api/v1/"):].strip("/"), q)
        if u.path == "/player_api.php":
            return self.send(200, "application/json", json.dumps(player_api(q)).encode())
        if u.path == "/xmltv.php":
            a = account(q.get("username", ""), q.get("password", ""))
            return self.send(200, "application/xml", xmltv(a)) if a else self.send(401, "text/plain", b"wrong username or password\n")
        if parts[0] in ("live", "movie", "series", "timeshift") or u.path == "/streaming/timeshift.php":
            return self.send(*stream(parts, q))
        if parts[0] == "img" and len(parts) == 2 and parts[1].endswith(".png"):
            return self.send(200, "image/png", make_png(parts[1]))
        if parts[:2] == ["tutorials", "lessons"] and len(parts) == 3 and parts[2][:-5] in D["tutorials"]["bodies"]:
            return self.send(200, "application/json", json.dumps(lesson(parts[2][:-5])).encode())
        upd = next((x for x in D["updates"].values() if u.path == "/updates/app-%d.apk" % x["code"]), None)
        if upd:
            return self.send(200, "application/vnd.android.package-archive", update_file(upd))
        self.rfile.read(int(self.headers.get("Content-Length") or 0))  # a body left unread would spoil the kept-alive connection
        self.send(404, "text/plain", b"not found\n")

    do_GET = do_POST = do_HEAD = route

    def log_message(self, fmt, *args):
        if not QUIET:
            super().log_message(fmt, *args)

def main():
    global D, BASE, PORT, START, QUIET
    ap = argparse.ArgumentParser(description="Stand-in for the IPTV provider and the panel (runs and tests only).")
    ap.add_argument("--port", type=int, default=8099)
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--quiet", action="store_true", help="do not log each request")
    o = ap.parse_args()
    PORT, START, QUIET, BASE = o.port, now(), o.quiet, "http://127.0.0.1:%d" % o.port
    with open(o.data, encoding="utf-8") as f:
        D = json.loads(f.read().replace('"{port}"', str(PORT)).replace("{base}", BASE))
    srv = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("stand-in for the provider and the panel on %s (panel_url %s)" % (BASE, BASE), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
