#!/usr/bin/env python3
"""Local stand-ins for the app's outside servers, for development and testing.

Port --backend-port (8900): the brand's activation backend (POST /api/v1/device/sync, which
always refuses: status "pending"), its update download (/updates/<name>.apk) and the metadata
service (/api/v1/meta/...).  Port --iptv-port (8901): an Xtream-style IPTV provider
(player_api.php, xmltv.xml, playlist.m3u, live/movie/series/timeshift media).
Data is read from the JSON files next to this script at each request.  Standard library only.
"""
import argparse, base64, hashlib, json, os, re, signal, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
BASE = {}  # "backend"/"iptv" -> http://127.0.0.1:PORT
SHOWS = ["Headlines", "Live Desk", "In Focus", "Magazine", "Documentary",
         "Interview Hour", "Highlights", "Panel Talk", "Special Report", "Weekly Review"]


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        text = f.read()
    for key, url in BASE.items():
        text = text.replace("{%s}" % key, url)
    return json.loads(text)


def public(obj, hidden=("_comment", "offline", "xmltv_id", "info", "seasons")):
    return {k: v for k, v in obj.items() if k not in hidden}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        try:
            self.wfile.write(body)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def parts(self):
        u = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(u.query).items()}
        return [unquote(p) for p in u.path.strip("/").split("/")], query

    def do_GET(self):
        (backend_get if self.server.name == "backend" else iptv_get)(self, *self.parts())

    def do_POST(self):
        path, _ = self.parts()
        if self.server.name != "backend" or path != ["api", "v1", "device", "sync"]:
            return self.send(404, {"error": "not_found"})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            req = {}
        if not isinstance(req, dict) or not req.get("mac") or not req.get("secret"):
            return self.send(400, {"error": "mac_and_secret_required"})
        data = load("backend.json")
        key = hashlib.sha256(str(req["mac"]).encode()).hexdigest()[:8].upper()
        # This licence server never activates anyone: the status is fixed here, not in the data.
        device = {"mac": req["mac"], "deviceKey": key[:4] + "-" + key[4:], "status": "pending", "expiresAt": None}
        answer = {k: data.get(k) for k in ("brand", "portalUrl", "playlists", "proxy", "update", "features")}
        self.send(200, dict(answer, device=device))


# ── activation backend, update file, metadata service ─────────────────────────

def backend_get(h, path, q):
    if path == ["activate"]:
        return h.send(200, "Activation is not available on this test server.\n", "text/plain")
    if len(path) == 2 and path[0] == "updates":
        url = (load("backend.json").get("update") or {}).get("url") or ""
        if path[1] == url.rsplit("/", 1)[-1] and path[1].endswith(".apk"):
            with open(os.path.join(HERE, "update.apk"), "rb") as f:
                return h.send(200, f.read(), "application/vnd.android.package-archive")
        return h.send(404, {"error": "not_found"})
    if path[:3] != ["api", "v1", "meta"]:
        return h.send(404, {"error": "not_found"})
    if not h.headers.get("X-Device-Mac") or not h.headers.get("X-Device-Secret"):
        return h.send(401, {"error": "device_headers_required"})
    meta, rest = load("meta.json"), path[3:]
    if len(rest) == 4 and rest[0] == "tv" and rest[2] == "season":
        episodes = meta["seasons"].get(rest[1] + "/" + rest[3])
        return h.send(200, {"found": True, "episodes": episodes} if episodes else {"found": False})
    if rest in (["movie"], ["tv"]):
        title, year = q.get("title", "").strip().lower(), q.get("year")
        for m in meta[rest[0]]:
            if m["title"].lower() == title and (not year or str(m.get("year")) == year):
                return h.send(200, dict({"found": True}, **m))
        return h.send(200, {"found": False})
    h.send(404, {"error": "not_found"})


# ── IPTV provider ────────────────────────────────────────────────────────────

def b64(s):
    return base64.b64encode(s.encode()).decode()


def programme(ch, start, length):
    show = SHOWS[(start // length + int(ch["stream_id"])) % len(SHOWS)]
    return "%s — %s" % (ch["name"], show), "%s on %s." % (show, ch["name"])


def listing(ch, start, length, now, archive=None):
    title, desc = programme(ch, start, length)
    fmt = lambda t: time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))
    item = {"id": str(start), "epg_id": ch["epg_channel_id"], "title": b64(title), "lang": "en",
            "start": fmt(start), "end": fmt(start + length), "description": b64(desc),
            "channel_id": ch["epg_channel_id"], "start_timestamp": str(start), "stop_timestamp": str(start + length)}
    if archive is not None:
        item["now_playing"] = int(start <= now < start + length)
        item["has_archive"] = int(archive and start + length <= now)
    return item


def find(items, key, value):
    return next((i for i in items if str(i[key]) == str(value)), None)


def player_api(h, q, data):
    action, now = q.get("action"), int(time.time())
    if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
        return h.send(200, data[action[4:]])  # e.g. data["live_categories"]
    lists = {"get_live_streams": ("live", "live"), "get_vod_streams": ("vod", "movie"), "get_series": ("series", "series")}
    if action in lists:
        key, kind = lists[action]
        return h.send(200, [dict(public(i), num=n + 1, stream_type=kind, stream_icon="") for n, i in enumerate(data[key])])
    if action == "get_vod_info":
        m = find(data["vod"], "stream_id", q.get("vod_id"))
        if not m:
            return h.send(200, {"info": [], "movie_data": []})
        secs = m["info"].get("duration_secs", 0)
        info = dict({"name": m["name"], "releasedate": m.get("releaseDate") or m.get("year"),
                     "rating": m.get("rating"), "duration": "%02d:%02d:00" % (secs // 3600, secs % 3600 // 60),
                     "backdrop_path": [], "movie_image": ""}, **m["info"])
        return h.send(200, {"info": info, "movie_data": public(m)})
    if action == "get_series_info":
        s = find(data["series"], "series_id", q.get("series_id"))
        if not s:
            return h.send(200, {"seasons": [], "info": [], "episodes": []})
        mins = int(s.get("episode_run_time") or 0)
        episodes = {n: [{"id": e["id"], "episode_num": i + 1, "title": e["title"], "container_extension": "mp4",
                         "season": int(n), "info": {"plot": e.get("plot", "%s, season %s episode %d." % (s["name"], n, i + 1)),
                                                    "duration": "00:%02d:00" % mins, "duration_secs": mins * 60, "movie_image": ""}}
                        for i, e in enumerate(eps)] for n, eps in s["seasons"].items()}
        seasons = [{"season_number": int(n), "name": "Season " + n, "episode_count": len(e)} for n, e in episodes.items()]
        return h.send(200, {"seasons": seasons, "info": dict(public(s), backdrop_path=[]), "episodes": episodes})
    if action in ("get_short_epg", "get_simple_data_table"):
        ch = find(data["live"], "stream_id", q.get("stream_id"))
        if not ch:
            return h.send(200, {"epg_listings": []})
        if action == "get_short_epg":  # 30-minute slots from 2 hours before the one on air
            first = now // 1800 * 1800 - 7200
            limit = int(q.get("limit") or 4)
            return h.send(200, {"epg_listings": [listing(ch, first + i * 1800, 1800, now) for i in range(limit)]})
        archive = int(ch.get("tv_archive") or 0) == 1
        days = max(int(ch.get("tv_archive_duration") or 0), 1)
        hours = range(now // 3600 * 3600 - days * 86400, now + 4 * 3600, 3600)
        return h.send(200, {"epg_listings": [listing(ch, t, 3600, now, archive) for t in hours]})
    h.send(400, {"error": "unknown_action"})


def xmltv(data):
    now = int(time.time())
    fmt = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
    out = ['<?xml version="1.0" encoding="UTF-8"?>\n<tv generator-info-name="stub">']
    for ch in data["live"]:
        out.append('<channel id=%s><display-name>%s</display-name></channel>'
                   % (quoteattr(ch.get("xmltv_id") or ch["epg_channel_id"]), escape(ch["name"])))
    for ch in data["live"]:
        cid = quoteattr(ch.get("xmltv_id") or ch["epg_channel_id"])
        for t in range(now // 1800 * 1800 - 3 * 3600, now + 24 * 3600, 1800):
            title, desc = programme(ch, t, 1800)
            out.append('<programme start="%s" stop="%s" channel=%s><title>%s</title><desc>%s</desc></programme>'
                       % (fmt(t), fmt(t + 1800), cid, escape(title), escape(desc)))
    return "\n".join(out + ["</tv>\n"])


def m3u(data):
    base, u, p = BASE["iptv"], data["username"], data["password"]
    cats = {c["category_id"]: c["category_name"] for c in data["live_categories"] + data["vod_categories"]}
    out = ["#EXTM3U"]
    for ch in data["live"][:4]:
        out += ['#EXTINF:-1 tvg-id="%s" tvg-logo="" group-title="%s",%s' % (ch["epg_channel_id"], cats[ch["category_id"]], ch["name"]),
                "%s/live/%s/%s/%s" % (base, u, p, ch["stream_id"])]
    for m in data["vod"][:2]:
        out += ['#EXTINF:-1 tvg-id="" tvg-logo="" group-title="%s",%s' % (cats[m["category_id"]], m["name"]),
                "%s/movie/%s/%s/%s.%s" % (base, u, p, m["stream_id"], m["container_extension"])]
    return "\n".join(out) + "\n"


def media(h, data, path, q):
    """Checks a media request; answers and returns False when it is refused."""
    if path[0] == "streaming":
        user, pw, sid = q.get("username"), q.get("password"), q.get("stream", "")
    else:
        user, pw, sid = path[1], path[2], path[-1]
    if (user, pw) != (data["username"], data["password"]):
        return h.send(401, {"error": "unauthorized"})
    if path[0] in ("movie", "series"):
        sid = sid.rsplit(".", 1)[0]
        ids = [str(m["stream_id"]) for m in data["vod"]] if path[0] == "movie" else \
            [e["id"] for s in data["series"] for eps in s["seasons"].values() for e in eps]
        return sid in ids or h.send(404, {"error": "not_found"})
    ch = find(data["live"], "stream_id", sid)
    if not ch or ch.get("offline") or (path[0] != "live" and int(ch.get("tv_archive") or 0) != 1):
        return h.send(404, {"error": "not_found"})
    return True


def send_media(h):
    with open(os.path.join(HERE, "media", "sample.mp4"), "rb") as f:
        body = f.read()
    size, rng = len(body), re.fullmatch(r"bytes=(\d+)-(\d*)", h.headers.get("Range", "").strip())
    if not rng:
        return h.send(200, body, "video/mp4", [("Accept-Ranges", "bytes")])
    a, b = int(rng[1]), min(int(rng[2] or size - 1), size - 1)
    if a > b:
        return h.send(416, b"", "video/mp4", [("Content-Range", "bytes */%d" % size)])
    h.send(206, body[a:b + 1], "video/mp4", [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (a, b, size))])


def iptv_get(h, path, q):
    data = load("iptv.json")
    if path == ["player_api.php"]:
        if (q.get("username"), q.get("password")) != (data["username"], data["password"]):
            return h.send(401, {"user_info": {"auth": 0}})
        return player_api(h, q, data)
    if path == ["xmltv.xml"]:
        return h.send(200, xmltv(data), "application/xml; charset=utf-8")
    if path == ["playlist.m3u"]:
        return h.send(200, m3u(data), "audio/x-mpegurl; charset=utf-8")
    shapes = {"live": 4, "movie": 4, "series": 4, "timeshift": 6}
    if shapes.get(path[0]) == len(path) or path == ["streaming", "timeshift.php"]:
        return media(h, data, path, q) and send_media(h)
    h.send(404, {"error": "not_found"})


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--backend-port", type=int, default=8900)
    ap.add_argument("--iptv-port", type=int, default=8901)
    args = ap.parse_args()
    servers = []
    for name, port in (("backend", args.backend_port), ("iptv", args.iptv_port)):
        BASE[name] = "http://127.0.0.1:%d" % port
        s = ThreadingHTTPServer(("127.0.0.1", port), Handler)
        s.name = name
        servers.append(s)
        threading.Thread(target=s.serve_forever, daemon=True).start()
    for sig in (signal.SIGINT, signal.SIGTERM):
        signal.signal(sig, lambda *_: sys.exit(0))
    print("Stubs: activation backend + metadata on %s, IPTV provider on %s (Ctrl-C to stop)"
          % (BASE["backend"], BASE["iptv"]), flush=True)
    try:
        signal.pause()
    except SystemExit:
        pass
    for s in servers:
        s.shutdown()
        s.server_close()


if __name__ == "__main__":
    main()
