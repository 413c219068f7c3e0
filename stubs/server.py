#!/usr/bin/env python3
"""Stand-in (stubs/) for the servers the app talks to, which can't be had here:
- HTTPS on 443 for www.jalnelia.se (POST login/claim/seen from a camera list it is given, with
  claim bookkeeping: a second device's forced claim takes the camera over) and
  www.results.example (GET /tracking?camera=CODE lookup). The hostnames reach this machine
  through stubs/hosts (-Djdk.net.hosts.file); the certificate it makes is trusted through
  DIR/trust.jks (-Djavax.net.ssl.trustStore).
- The ws:// tracking endpoint the login answer names: logs every message (DIR/server.log, one
  JSON a line; uploaded JPEGs in DIR/uploads), sends a ping every few seconds, answers calibrate
  with a homography of the court plane, and sends the messages of a file it is given.

usage: server.py [--dir DIR] [--cameras FILE] [--send FILE] [--https-port N] [--ws-port N]"""
import argparse, base64, hashlib, json, math, os, socket, ssl, struct, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

p = argparse.ArgumentParser()
p.add_argument("--dir", default="target/stubs")
p.add_argument("--cameras", default=os.path.join(os.path.dirname(__file__), "cameras.json"))
p.add_argument("--send", default=None)
p.add_argument("--https-port", type=int, default=443)
p.add_argument("--ws-port", type=int, default=8765)
p.add_argument("--ping-s", type=float, default=3.0)
a = p.parse_args()
os.makedirs(os.path.join(a.dir, "uploads"), exist_ok=True)
CONF = json.load(open(a.cameras))
lock = threading.Lock()
log_file = open(os.path.join(a.dir, "server.log"), "a")

def log(kind, **kw):
    with lock:
        log_file.write(json.dumps(dict(kind=kind, at=round(time.time(), 3), **kw), ensure_ascii=False) + "\n")
        log_file.flush()

# ---- certificate and trust store
cert, key, trust = (os.path.join(a.dir, n) for n in ("cert.pem", "key.pem", "trust.jks"))
if not os.path.exists(trust):
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                    "-days", "3650", "-subj", "/CN=www.jalnelia.se",
                    "-addext", "subjectAltName=DNS:www.jalnelia.se,DNS:www.results.example"],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert,
                    "-keystore", trust, "-storepass", "bolltest"], check=True, capture_output=True)

# ---- login site: cameras, holders and claims
holders = {int(k): {"device": v, "claim": 1, "seen": time.time() - 200} for k, v in CONF.get("held", {}).items()}

def answer_post(body):
    code, device, kind = body.get("code"), body.get("device_id"), body.get("type")
    entry = CONF["codes"].get(str(code))
    if entry is None:
        return {"ok": False, "error": "invalid_code"}
    ids = [c["id"] for c in entry["cameras"]]
    if kind == "login":
        cams = []
        for c in entry["cameras"]:
            h = holders.get(c["id"])
            other = h is not None and h["device"] != device
            cams.append(dict(c, held_by_other=other, seen_ago=int(time.time() - h["seen"]) if other else None))
        want = body.get("id")
        return {"ok": True, "tracker": entry["tracker"], "cameras": cams,
                "id": want if want in ids else ids[0], "server": CONF["server"]}
    cid = body.get("id")
    if cid not in ids:
        return {"ok": False, "error": "unknown_camera"}
    h = holders.get(cid)
    if kind == "claim":
        if h and h["device"] != device and not body.get("force"):
            return {"ok": False, "error": "camera_in_use", "seen_ago": int(time.time() - h["seen"])}
        n = (h["claim"] if h else 0) + 1
        holders[cid] = {"device": device, "claim": n, "seen": time.time()}
        return {"ok": True, "claim": n}
    if kind == "seen":
        if not h or h["device"] != device or h["claim"] != body.get("claim"):
            return {"ok": False, "error": "taken_over"}
        h["seen"] = time.time()
        return {"ok": True}
    return {"ok": False, "error": "bad_request"}

class Site(BaseHTTPRequestHandler):
    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.reply(400, {"ok": False, "error": "bad_request"})
        if host != "www.jalnelia.se" or not self.path.startswith("/tracking"):
            return self.reply(404, {"error": "not found"})
        # Codes the lookup serves are older cameras: this site knows no "ok" for them.
        if str(body.get("code")) in CONF.get("lookup", {}):
            return self.reply(404, {"error": "not found"})
        with lock:
            out = answer_post(body)
        log("http", host=host, body=body, answer=out)
        self.reply(200, out)

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        q = parse_qs(urlparse(self.path).query)
        code = (q.get("camera") or [""])[0]
        found = CONF.get("lookup", {}).get(code) if host == "www.results.example" else None
        log("http", host=host, lookup=code, answer=found)
        if found is None:
            return self.reply(404, {"error": "koden finns inte"})
        self.reply(200, found)

    def log_message(self, *args):
        pass

def serve_site():
    httpd = ThreadingHTTPServer(("127.0.0.1", a.https_port), Site)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
    httpd.serve_forever()

# ---- calibration: a homography of the court plane (18 x 9 m)
COURT = {"c_ln": (0, 0), "c_lf": (0, 9), "c_rn": (18, 0), "c_rf": (18, 9), "m_n": (9, 0), "m_f": (9, 9),
         "a_ln": (6, 0), "a_lf": (6, 9), "a_rn": (12, 0), "a_rf": (12, 9)}
LINES = [((0, 0), (18, 0)), ((0, 9), (18, 9)), ((0, 0), (0, 9)), ((18, 0), (18, 9)),
         ((9, 0), (9, 9)), ((6, 0), (6, 9)), ((12, 0), (12, 9))]

def solve(A, b):
    n = len(b)
    M = [row[:] + [b[i]] for i, row in enumerate(A)]
    for c in range(n):
        piv = max(range(c, n), key=lambda r: abs(M[r][c]))
        if abs(M[piv][c]) < 1e-12:
            return None
        M[c], M[piv] = M[piv], M[c]
        for r in range(n):
            if r != c:
                f = M[r][c] / M[c][c]
                M[r] = [x - f * y for x, y in zip(M[r], M[c])]
    return [M[i][n] / M[i][i] for i in range(n)]

def homography(pairs):
    """Least squares over the eight unknowns (h33 = 1), from court metres to pixels."""
    A, b = [], []
    for (X, Y), (u, v) in pairs:
        A.append([X, Y, 1, 0, 0, 0, -u * X, -u * Y]); b.append(u)
        A.append([0, 0, 0, X, Y, 1, -v * X, -v * Y]); b.append(v)
    AtA = [[sum(A[k][i] * A[k][j] for k in range(len(A))) for j in range(8)] for i in range(8)]
    Atb = [sum(A[k][i] * b[k] for k in range(len(A))) for i in range(8)]
    h = solve(AtA, Atb)
    return None if h is None else [h[0:3], h[3:6], [h[6], h[7], 1.0]]

def project(Hm, X, Y):
    w = Hm[2][0] * X + Hm[2][1] * Y + Hm[2][2]
    return ((Hm[0][0] * X + Hm[0][1] * Y + Hm[0][2]) / w, (Hm[1][0] * X + Hm[1][1] * Y + Hm[1][2]) / w)

def calibrate(m):
    W, H = m["image"]["width"], m["image"]["height"]
    pts = {p["id"]: (p["u"] * W, p["v"] * H) for p in m.get("points", [])}
    pairs = [(COURT[k], uv) for k, uv in pts.items() if k in COURT]
    out = {"type": "calibration"}
    Hm = homography(pairs) if len(pairs) >= 4 else None
    if Hm is None:
        out["error"] = "minst fyra punkter på planen behövs"
        return out
    out["overlay"] = [[list(map(lambda c: round(c, 1), project(Hm, x0 + (x1 - x0) * k / 10, y0 + (y1 - y0) * k / 10)))
                       for k in range(11)] for (x0, y0), (x1, y1) in LINES]
    out["residuals"] = {k: round(math.dist(project(Hm, *COURT[k]), uv), 2) for k, uv in pts.items() if k in COURT}
    # Ball sizes (0.21 m) expected per cell of a 16 x 9 map, found by walking the plane.
    cols, rows, cw, ch = 16, 9, W / 16, H / 9
    lo, hi = [], []
    for r in range(rows):
        for c in range(cols):
            best = None
            for X in range(0, 19):
                for Y in range(0, 10):
                    u, v = project(Hm, X, Y)
                    if int(u // cw) == c and int(v // ch) == r:
                        u2, v2 = project(Hm, X + 0.21, Y)
                        best = math.dist((u, v), (u2, v2))
            lo.append(round(best * 0.4, 2) if best else 0)
            hi.append(round(best * 3.0, 2) if best else 0)
    out["size_map"] = {"cols": cols, "rows": rows, "cell_w": cw, "cell_h": ch, "min": lo, "max": hi}
    return out

# ---- the tracking server's WebSocket
def ws_send(conn, text=None, opcode=1, data=None):
    payload = data if data is not None else text.encode()
    head = bytes([0x80 | opcode])
    n = len(payload)
    head += bytes([n]) if n < 126 else bytes([126]) + struct.pack(">H", n) if n < 65536 else bytes([127]) + struct.pack(">Q", n)
    conn.sendall(head + payload)

def read_exact(f, n):
    b = f.read(n)
    if len(b) < n:
        raise EOFError
    return b

def ws_client(conn, addr):
    f = conn.makefile("rb")
    req = b""
    while not req.endswith(b"\r\n\r\n"):
        req += read_exact(f, 1)
    headers = {l.split(":", 1)[0].strip().lower(): l.split(":", 1)[1].strip()
               for l in req.decode().split("\r\n")[1:] if ":" in l}
    acc = base64.b64encode(hashlib.sha1((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
    conn.sendall(b"HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + acc + b"\r\n\r\n")
    send_lock = threading.Lock()
    alive = [True]
    def send(obj=None, opcode=1, data=None):
        with send_lock:
            ws_send(conn, json.dumps(obj) if obj is not None else None, opcode, data)
    def pinger():
        while alive[0]:
            time.sleep(a.ping_s)
            try:
                send({"type": "ping", "ts0": round(time.time() * 1000, 1)})
                send(opcode=9, data=b"stand-in")
            except OSError:
                return
    def sender():
        if not a.send:
            return
        start = time.time()
        for entry in json.load(open(a.send)):
            time.sleep(max(0, start + entry.get("after", 0) - time.time()))
            if not alive[0]:
                return
            msg = entry["message"]
            if msg.get("type") == "crops" and msg.get("t") is None:
                msg = dict(msg, t=last_t[0])
            send(msg)
            log("sent", type=entry["message"].get("type"))
    threading.Thread(target=pinger, daemon=True).start()
    started = False
    last_t = [0]
    parts, op0 = b"", 0
    try:
        while True:
            b0, b1 = read_exact(f, 2)
            op, n = b0 & 15, b1 & 127
            if n == 126: n = struct.unpack(">H", read_exact(f, 2))[0]
            elif n == 127: n = struct.unpack(">Q", read_exact(f, 8))[0]
            mask = read_exact(f, 4) if b1 & 128 else b"\0\0\0\0"
            data = bytes(x ^ mask[i % 4] for i, x in enumerate(read_exact(f, n)))
            if op == 8:
                log("close", masked=bool(b1 & 128))
                send(opcode=8, data=data[:2])
                break
            if op == 9:
                send(opcode=10, data=data); continue
            if op == 10:
                log("pong-frame", data=data.decode(errors="replace")); continue
            if op in (1, 2):
                parts, op0 = b"", op
            parts += data
            if not b0 & 128:
                continue
            if op0 == 2:
                hl = struct.unpack(">I", parts[:4])[0]
                head = json.loads(parts[4:4 + hl])
                rest, jpegs, i = parts[4 + hl:], [], 0
                while i < len(rest):
                    j = rest.find(b"\xff\xd9", i)
                    j = len(rest) if j < 0 else j + 2
                    name = "%s-%d-%d.jpg" % (head.get("type"), int(time.time() * 1000), len(jpegs))
                    open(os.path.join(a.dir, "uploads", name), "wb").write(rest[i:j])
                    jpegs.append(name)
                    i = j
                log("binary", head=head, jpegs=jpegs, masked=bool(b1 & 128))
                continue
            msg = json.loads(parts.decode())
            log("text", msg=msg, masked=bool(b1 & 128))
            if msg.get("type") == "frames" and msg["frames"]:
                last_t[0] = msg["frames"][-1]["t"]
            if msg.get("type") == "hello" and not started:
                started = True
                threading.Thread(target=sender, daemon=True).start()
            if msg.get("type") == "calibrate":
                out = calibrate(msg)
                send(out)
                log("sent", type="calibration", residuals=out.get("residuals"))
    except (EOFError, OSError, ValueError) as e:
        log("gone", why=str(e))
    finally:
        alive[0] = False
        conn.close()

def serve_ws():
    s = socket.socket()
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind(("127.0.0.1", a.ws_port))
    s.listen(8)
    while True:
        c, addr = s.accept()
        threading.Thread(target=ws_client, args=(c, addr), daemon=True).start()

threading.Thread(target=serve_site, daemon=True).start()
threading.Thread(target=serve_ws, daemon=True).start()
print("stand-in server: https %d, ws %d, log %s" % (a.https_port, a.ws_port, os.path.join(a.dir, "server.log")), flush=True)
while True:
    time.sleep(3600)
