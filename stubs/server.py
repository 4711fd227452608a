#!/usr/bin/env python3
"""Stand-in for the masjid cloud (pair.php, config.php) and the update server (version.php, files/),
which cannot be had here. Written from the app's own calls (Repo, Updater); the app reaches it when the
system property masjidtv.server is set to this server's address.

usage: python3 stubs/server.py <port> <data folder> [pin lifetime in seconds, default 900]
Port 0 takes a free port; the first line printed is "listening on <port>".

Data folder:
  <CODE>.json           one masjid: {"active": true, "config": {...}}, the config as MasjidConfig.fromJson
                        reads it; "active": false switches the masjid off. Read afresh on every request.
  builds/<file>         a published build, with builds/<file>.json beside it: {"code": 4, "name": "1.2.0",
                        "notes": "..."}; its size and SHA-256 are computed from the file.
"""
import hashlib, json, os, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

data = sys.argv[2]
lifetime = float(sys.argv[3]) if len(sys.argv) > 3 else 900.0
pins = {}  # pin -> {"token", "expires", "code"}
lock = threading.Lock()


def masjid(code):
    """The stored record of a masjid code, or None when there is none."""
    if not code.isalnum():
        return None
    path = os.path.join(data, code + ".json")
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def config(q):
    code = q.get("code", "").strip().upper()
    if not code or not q.get("d"):
        return 200, {"ok": False, "error": "Missing masjid code or device"}
    m = masjid(code)
    if m is None:
        return 404, {"ok": False, "error": "Masjid code not found"}
    if not m.get("active", True):
        return 403, {"ok": False, "error": "This masjid account is switched off"}
    return 200, {"ok": True, "config": m.get("config", {})}


def pair(q):
    a, now = q.get("a"), time.time()
    with lock:
        if a == "start":
            if not q.get("d"):
                return 200, {"ok": False, "error": "Missing device"}
            pin = "%06d" % secrets.randbelow(1000000)
            while pin in pins:
                pin = "%06d" % secrets.randbelow(1000000)
            pins[pin] = {"token": secrets.token_hex(16), "expires": now + lifetime, "code": None}
            return 200, {"ok": True, "pin": pin, "token": pins[pin]["token"]}
        if a == "poll":
            entry = next((e for e in pins.values() if e["token"] == q.get("token")), None)
            if entry is None:
                return 200, {"ok": False, "error": "Unknown token"}
            if entry["code"]:
                return 200, {"ok": True, "linked": True, "code": entry["code"]}
            if entry["expires"] < now:
                return 200, {"ok": True, "expired": True}
            return 200, {"ok": True, "waiting": True}
        if a == "link":
            entry, code = pins.get(q.get("pin", "")), q.get("code", "").strip().upper()
            if entry is None or entry["expires"] < now or entry["code"]:
                return 200, {"ok": False, "error": "This TV code has expired or is unknown"}
            if masjid(code) is None:
                return 200, {"ok": False, "error": "Masjid code not found"}
            entry["code"] = code
            return 200, {"ok": True}
    return 200, {"ok": False, "error": "Unknown action"}


def version(q, base):
    installed = int(q.get("v", "0") or 0)
    folder = os.path.join(data, "builds")
    newest = None
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if name.endswith(".json") and os.path.isfile(os.path.join(folder, name[:-5])):
            with open(os.path.join(folder, name), encoding="utf-8") as f:
                meta = json.load(f)
            if newest is None or meta["code"] > newest[1]["code"]:
                newest = (name[:-5], meta)
    if newest is None or newest[1]["code"] <= installed:
        return 200, {"ok": True, "code": installed}
    file, meta = newest
    with open(os.path.join(folder, file), "rb") as f:
        body = f.read()
    return 200, {"ok": True, "code": meta["code"], "name": meta.get("name", ""), "notes": meta.get("notes", ""),
                 "url": base + "/files/" + file, "sha256": hashlib.sha256(body).hexdigest(), "size": len(body)}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        if u.path.startswith("/files/"):
            path = os.path.join(data, "builds", os.path.basename(u.path))
            if not os.path.isfile(path):
                return self.send(404, b"not found", "text/plain")
            with open(path, "rb") as f:
                return self.send(200, f.read(), "application/vnd.android.package-archive")
        routes = {"/api/config.php": config, "/api/pair.php": pair,
                  "/api/version.php": lambda q: version(q, "http://%s:%d" % self.server.server_address[:2])}
        if u.path not in routes:
            return self.send(404, b"not found", "text/plain")
        status, obj = routes[u.path](q)
        self.send(status, json.dumps(obj).encode(), "application/json")

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print("listening on %d" % server.server_address[1], flush=True)
server.serve_forever()
