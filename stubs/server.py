#!/usr/bin/env python3
"""Stand-in for the XQ63 chat backend (the LLM service is not rebuilt here).

Serves the contract of shared/GUIDE.md on 127.0.0.1, computing every answer from the
request: it reports what it received, streams that word by word over SSE, builds a FileSpec
when the text asks for a pdf/docx/xlsx, returns the sent images when the text asks for an
image, cites https URLs found in the text and summarises older messages of a long chat.
Markers in the last user text: [drop] cuts the stream midway (the result stays for
/v1/chat/result, flagged cut), [slow] streams slowly, [reset] restarts the answer once.
GET /_stub/state shows what it recorded (consents, feedback, ratings, last chat request).
Usage: python3 server.py [port]   (invite codes: codes.txt beside this file)
"""
import json, os, re, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CODES = {l.strip() for l in open(os.path.join(HERE, "codes.txt"), encoding="utf-8")
         if l.strip() and not l.startswith("#")}
lock = threading.Lock()
tokens = {}        # token -> member
consents = {}      # member -> bool
feedback, ratings = [], []
running = set()    # tokens with a chat under way
results = {}       # rid -> terminal event kept for /v1/chat/result
stopped = set()    # rids asked to stop
last_chat = {}


def member_of(code):
    return "XQ%07d" % (sum((i + 1) * ord(c) for i, c in enumerate(code)) * 7919 % 10_000_000)


def file_spec(fmt, text):
    words = re.findall(r"\w+", text)
    return {"format": fmt, "filename": "XQ63 " + fmt, "title": text[:80],
            "blocks": [{"type": "heading", "text": "Request"},
                       {"type": "paragraph", "text": text},
                       *({"type": "bullet", "text": w} for w in words[:5]),
                       {"type": "table", "rows": [["word", "length"]] + [[w, str(len(w))] for w in words[:5]]}]}


def answer(req):
    """The statuses, the done event and the last user text of a chat request."""
    msgs = req.get("messages") or []
    last = next((m for m in reversed(msgs) if m.get("role") == "user"), {})
    text = last.get("content", "")
    images = [i for m in msgs for i in m.get("images") or []]
    docs = [d.get("name", "") for m in msgs for d in m.get("docs") or []]
    low = text.lower()
    statuses, files, out_images = [], [], []
    urls = re.findall(r"https://[^\s)\]]+", text)
    if urls:
        statuses.append("search")
    for fmt in ("pdf", "docx", "xlsx"):
        if re.search(r"\b" + fmt + r"\b", low):
            files.append(file_spec(fmt, text))
    if files:
        statuses.append("file")
    if "image" in low:
        statuses.append("image")
        out_images = [{"b64": i} for i in images]
    if not statuses:
        statuses.append("skill")
    said = text.split("```")[0]
    for marker in ("[drop]", "[slow]", "[reset]"):
        said = said.replace(marker, "")
    parts = ["Received %d messages." % len(msgs), "You said: %s" % said.strip()]
    if docs:
        parts.append("Attachments: %s." % ", ".join(docs))
    if images:
        parts.append("Images: %d." % len(images))
    if req.get("summary"):
        parts.append("Summary received: %s" % req["summary"])
    reply = " ".join(parts)
    if "```" in text:
        reply += "\n\n" + text[text.index("```"):]
    done = {"type": "done", "reply": reply, "sources": [{"title": u, "url": u} for u in urls],
            "files": files, "images": out_images}
    if len(msgs) > 6:
        done["summary"] = {"text": "Earlier: " + " | ".join(m.get("content", "")[:40] for m in msgs[:-2]),
                           "covers": len(msgs) - 2}
    return statuses, done, text


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send_json(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("content-type", "application/json; charset=utf-8")
        self.send_header("content-length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def member(self):
        auth = self.headers.get("authorization", "")
        with lock:
            return tokens.get(auth[7:]) if auth.startswith("Bearer ") else None

    def body(self):
        n = int(self.headers.get("content-length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def do_GET(self):
        if self.path == "/_stub/state":
            with lock:
                return self.send_json(200, {"consents": consents, "feedback": feedback,
                                            "ratings": ratings, "last_chat": last_chat})
        if self.path != "/v1/member":
            return self.send_json(404, {"error": "not_found"})
        m = self.member()
        if m is None:
            return self.send_json(401, {"error": "unauthorized"})
        self.send_json(200, {"member": m})

    def do_POST(self):
        req = self.body()
        if self.path == "/v1/redeem":
            code = str(req.get("code", ""))
            if code not in CODES:
                return self.send_json(403, {"error": "invalid_code"})
            token, m = secrets.token_hex(16), member_of(code)
            with lock:
                tokens[token] = m
                return self.send_json(200, {"token": token, "consent": consents.get(m, False), "member": m})
        m = self.member()
        if m is None:
            return self.send_json(401, {"error": "unauthorized"})
        token = self.headers["authorization"][7:]
        with lock:
            if self.path == "/v1/consent":
                consents[m] = bool(req.get("consent"))
                return self.send_json(200, {"consent": consents[m]})
            if self.path == "/v1/feedback":
                feedback.append({"member": m, "text": req.get("text", ""), "lang": req.get("lang")})
                return self.send_json(200, {})
            if self.path == "/v1/rate":
                ratings.append({"member": m, "rating": req.get("rating"), "lang": req.get("lang")})
                return self.send_json(200, {})
            if self.path == "/v1/chat/stop":
                stopped.add(req.get("rid"))
                return self.send_json(200, {})
            if self.path == "/v1/chat/result":
                rid = req.get("rid")
                if req.get("ack"):
                    results.pop(rid, None)
                    return self.send_json(200, {})
                if rid in results:
                    return self.send_json(200, {"status": "ready", "event": results[rid]})
                return self.send_json(200, {"status": "pending" if token in running else "gone"})
            if self.path != "/v1/chat":
                return self.send_json(404, {"error": "not_found"})
            if token in running:
                return self.send_json(409, {"error": "busy"})
            running.add(token)
            last_chat.clear()
            last_chat.update(req)
        try:
            self.chat(req)
        finally:
            with lock:
                running.discard(token)

    def chat(self, req):
        rid = req.get("rid")
        statuses, done, text = answer(req)
        if not req.get("stream"):
            return self.send_json(200, done)
        self.send_response(200)
        self.send_header("content-type", "text/event-stream")
        self.send_header("connection", "close")
        self.end_headers()
        self.close_connection = True

        def event(e):
            self.wfile.write(b"data: " + json.dumps(e).encode() + b"\n\n")
            self.wfile.flush()

        words = re.split(r"(?<= )", done["reply"])
        pause = 0.4 if "[slow]" in text else 0.01
        try:
            for s in statuses:
                event({"type": "status", "what": s})
            if "[reset]" in text:
                event({"type": "delta", "text": words[0]})
                event({"type": "reset"})
            for i, w in enumerate(words):
                if rid in stopped:
                    return
                if "[drop]" in text and i == len(words) // 2:
                    cut = dict(done, cut=True)
                    if cut["images"]:
                        cut["images"], cut["imagesLost"] = [], True
                    with lock:
                        results[rid] = cut
                    return
                event({"type": "delta", "text": w})
                time.sleep(pause)
            with lock:
                results[rid] = done
            event(done)
        except OSError:
            pass  # the app hung up (stop)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8963
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("XQ63 stand-in backend on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
