#!/usr/bin/env python3
"""Stand-in for the player's own server: content files, the legacy SOAP service
(.../nv/TVToolsWebService.asmx, called through TVService), the REST device API (tvtdeviceapi) and the
WebSocket. It is no rebuild of that server: it serves a content folder and answers every call from data
files in it, so whoever starts it decides every answer. Python 3, standard library only, 127.0.0.1 only.

Start:  python3 stubs/server/tvserver.py --port 8099 --content DIR [--cert PEM]
        (--port 0 picks a free port; the first line printed is "listening on http://127.0.0.1:<port>/")
        --cert PEM: HTTPS instead (TLS 1.2 and up, "listening on https://..."), with the private key and
        certificate held in the PEM file; tools/make-cert.sh makes one for 127.0.0.1 and a trust store
        that the player's JVM trusts it through (javax.net.ssl.trustStore). The REST device API asks for it.
Stop:   SIGTERM or SIGINT.
Point the player at it from its INI, e.g. [System] ServerRoot=http://127.0.0.1:8099/TVTSlide/ and
ServiceURL=http://127.0.0.1:8099/nv/TVToolsWebService.asmx (the files then live in DIR/TVTSlide/<level>/).

The content folder (every file optional):
  <path>                  GET/HEAD /<path> serves it as is (flag.txt, the zipped schedule, media, XML ...)
  auth.txt                "user:password" lines; when present, every request must carry one of them
                          (HTTP Basic), else 401. Without it, any credentials are accepted and only recorded.
  soap/<Method>.txt       the answer to SOAP method <Method> (any POST with a SOAPAction header):
                          "key=value" lines, in order, each becoming a child of <MethodResult>. TVService
                          reads the first one as the result and "error" as the error; TVToolsResponse.getField
                          reads any of them. genericMethod and genericMethod1 first look for
                          soap/<Method>.<com>.txt. No file: a SOAP Fault, which TVService turns into null.
  <path>.json             the answer to a REST call (POST, GET or DELETE /<path>), sent as is;
                          <path>.<com>.json first when the query has com=.
  websocket.txt           messages pushed to each WebSocket client (any GET with "Upgrade: websocket"):
                          "<delay in seconds> <message>" lines, the delay counted from the previous message.
  received.log            written here: one JSON object a line for each request, SOAP call, REST call and
                          WebSocket event (kind, path, user, params, answer ...).
The licence server is never stood in for: the licence calls (SOAP and REST genericMethod com=34,
getEndpointSpecial) are always refused. A device registration (requestCode, checkValidation) is answered
from its data files like any other call: validating a device is the server administrator's part.
"""
import argparse, base64, hashlib, json, mimetypes, os, posixpath, shutil, signal, socket, ssl, struct
import threading, time
from datetime import datetime
import xml.etree.ElementTree as ET
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/"
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
REFUSED = "licence refused: this stand-in server validates no licence"
CONTENT = "."
log_lock = threading.Lock()
ws_sockets = set()


def log(**record):
    """Appends one JSON line to <content>/received.log at once."""
    record = {"t": datetime.now().isoformat(" ", "milliseconds"), **record}
    with log_lock, open(os.path.join(CONTENT, "received.log"), "a", encoding="utf-8") as f:
        f.write(json.dumps(record, ensure_ascii=False) + "\n")


def short(value):
    """A value as logged: long ones (a screenshot, a file) by their start and length."""
    return value if len(value) <= 300 else "%s... (%d chars)" % (value[:60], len(value))


def local_name(tag):
    return tag.rsplit("}", 1)[-1]


def content_file(path):
    """The file under the content folder for a URL path, or None when it names no file there."""
    rel = posixpath.normpath("/" + unquote(path)).lstrip("/")
    full = os.path.join(CONTENT, *rel.split("/")) if rel else CONTENT
    return full if os.path.isfile(full) else None


def read_fields(path):
    """key=value lines, in order (blank lines and # comments left out)."""
    fields = []
    with open(path, encoding="utf-8") as f:
        for line in f.read().splitlines():
            if line.strip() and not line.startswith("#"):
                key, _, value = line.partition("=")
                fields.append((key.strip(), value))
    return fields


def flatten(element, prefix, params):
    """The leaf elements below a SOAP call as params, e.g. {"com": "43", "tvts.s1": ...}."""
    for child in element:
        key = prefix + local_name(child.tag)
        if len(child):
            flatten(child, key + ".", params)
        else:
            value = short(child.text or "")
            params[key] = params[key] + "," + value if key in params else value


def esc(text):
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass  # everything goes to received.log

    # ---- plumbing ----

    def user(self):
        auth = self.headers.get("Authorization", "")
        if auth.lower().startswith("basic "):
            try:
                return base64.b64decode(auth[6:].strip()).decode("utf-8", "replace")
            except ValueError:
                return "<bad Basic value>"
        return None

    def allowed(self, credentials):
        path = os.path.join(CONTENT, "auth.txt")
        if not os.path.isfile(path):
            return True
        with open(path, encoding="utf-8") as f:
            return credentials in [line.strip() for line in f if line.strip()]

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size + 2)[:size]
                if size == 0:
                    return data
                data += chunk
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def reply(self, status, data=b"", ctype="text/plain; charset=utf-8", head=False, extra=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for key, value in extra:
            self.send_header(key, value)
        self.end_headers()
        if not head:
            self.wfile.write(data)

    def handle_one(self, method):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        credentials = self.user()
        user = credentials.split(":", 1)[0] if credentials else None
        if not self.allowed(credentials):
            self.body()
            log(kind=method, path=url.path, user=user, status=401)
            return self.reply(401, b"unauthorized", extra=[("WWW-Authenticate", 'Basic realm="tvserver"')])
        if method == "GET" and "websocket" in self.headers.get("Upgrade", "").lower():
            return self.websocket(url.path, user)
        if method == "POST" and "SOAPAction" in self.headers:
            return self.soap(url.path, user, self.body())
        data = self.body() if method in ("POST", "DELETE") else b""
        file = content_file(url.path) if method in ("GET", "HEAD") else None
        if file:
            log(kind=method, path=url.path, user=user, status=200, size=os.path.getsize(file))
            return self.send_file(file, method == "HEAD")
        self.rest(method, url.path, query, user, data)

    def send_file(self, file, head):
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(file)[0] or "application/octet-stream")
        self.send_header("Content-Length", str(os.path.getsize(file)))
        self.send_header("Last-Modified", formatdate(os.path.getmtime(file), usegmt=True))
        self.end_headers()
        if not head:
            with open(file, "rb") as f:
                shutil.copyfileobj(f, self.wfile)

    def do_GET(self):
        self.handle_one("GET")

    def do_HEAD(self):
        self.handle_one("HEAD")

    def do_POST(self):
        self.handle_one("POST")

    def do_DELETE(self):
        self.handle_one("DELETE")

    # ---- SOAP (TVService through the ksoap2 client) ----

    def soap(self, path, user, data):
        params = {}
        try:
            body = next(e for e in ET.fromstring(data) if local_name(e.tag) == "Body")
            call = body[0]
        except (ET.ParseError, StopIteration, IndexError) as e:
            log(kind="SOAP", path=path, user=user, error="not a SOAP request: %s" % e)
            return self.soap_fault("not a SOAP request")
        method = local_name(call.tag)
        ns = call.tag[1:].split("}")[0] if call.tag.startswith("{") else ""
        flatten(call, "", params)
        com = params.get("com", "")
        record = dict(kind="SOAP", path=path, user=user, action=self.headers.get("SOAPAction"),
                      method=method, params=params)
        if method == "genericMethod" and com == "34":
            log(**record, answer="licence refused")
            return self.soap_result(method, ns, [("res", ""), ("error", REFUSED)])
        names = ["soap/%s.%s.txt" % (method, com)] if com and method.startswith("genericMethod") else []
        for name in names + ["soap/%s.txt" % method]:
            file = os.path.join(CONTENT, *name.split("/"))
            if os.path.isfile(file):
                log(**record, answer=name)
                return self.soap_result(method, ns, read_fields(file))
        log(**record, answer="fault: no " + " or ".join(names + ["soap/%s.txt" % method]))
        self.soap_fault("the stand-in server has no data file for " + method)

    def soap_result(self, method, ns, fields):
        inner = "".join("<%s>%s</%s>" % (k, esc(v), k) for k, v in fields)
        self.soap_reply(200, '<%sResponse xmlns="%s"><%sResult>%s</%sResult></%sResponse>'
                        % (method, esc(ns), method, inner, method, method))

    def soap_fault(self, text):
        self.soap_reply(500, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>%s</faultstring>"
                             "</soap:Fault>" % esc(text))

    def soap_reply(self, status, inner):
        envelope = ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>%s'
                    '</soap:Body></soap:Envelope>' % (SOAP_ENV, inner))
        self.reply(status, envelope.encode("utf-8"), "text/xml; charset=utf-8")

    # ---- REST device API (tvtdeviceapi, ktor client) ----

    def rest(self, method, path, query, user, data):
        name = posixpath.normpath("/" + unquote(path)).strip("/")
        endpoint = name.rsplit("/", 1)[-1]
        record = dict(kind=method, path=path, user=user, query=query, body=short(data.decode("utf-8", "replace")))
        refusal = {"getEndpointSpecial": {"cloud": "", "scheduleLevel": "", "error": REFUSED}}.get(endpoint)
        if endpoint == "genericMethod" and query.get("com") == "34":
            refusal = {"res": "", "error": REFUSED}
        if refusal:
            log(**record, answer="refused")
            return self.reply(200, json.dumps(refusal).encode(), "application/json")
        names = [name + "." + query["com"] + ".json"] if "com" in query else []
        for candidate in names + [name + ".json"]:
            file = content_file(candidate)
            if file:
                log(**record, answer=candidate)
                with open(file, "rb") as f:
                    return self.reply(200, f.read(), "application/json", head=method == "HEAD")
        log(**record, status=404)
        self.reply(404, b"not found", head=method == "HEAD")

    # ---- WebSocket (RFC 6455, text frames) ----

    def websocket(self, path, user):
        key = self.headers.get("Sec-WebSocket-Key", "")
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        sock, lock, open_ = self.connection, threading.Lock(), threading.Event()
        open_.set()
        ws_sockets.add(sock)
        log(kind="WS-OPEN", path=path, user=user)

        def send(opcode, payload):
            head = bytes([0x80 | opcode])
            n = len(payload)
            head += bytes([n]) if n < 126 else (bytes([126]) + struct.pack(">H", n) if n < 65536
                                                  else bytes([127]) + struct.pack(">Q", n))
            with lock:
                sock.sendall(head + payload)

        def push():
            file = os.path.join(CONTENT, "websocket.txt")
            lines = open(file, encoding="utf-8").read().splitlines() if os.path.isfile(file) else []
            for line in lines:
                if not line.strip() or line.startswith("#"):
                    continue
                delay, _, message = line.partition(" ")
                time.sleep(float(delay))
                if not open_.is_set():
                    return
                try:
                    send(0x1, message.encode("utf-8"))
                except OSError:
                    return
                log(kind="WS-OUT", path=path, message=short(message))

        threading.Thread(target=push, daemon=True).start()
        try:
            message = b""
            while True:
                b0, b1 = self.rfile.read(2)
                n = b1 & 0x7F
                if n == 126:
                    n = struct.unpack(">H", self.rfile.read(2))[0]
                elif n == 127:
                    n = struct.unpack(">Q", self.rfile.read(8))[0]
                mask = self.rfile.read(4) if b1 & 0x80 else b"\0\0\0\0"
                payload = bytes(c ^ mask[i % 4] for i, c in enumerate(self.rfile.read(n)))
                opcode = b0 & 0x0F
                if opcode == 0x8:
                    log(kind="WS-CLOSE", path=path, by="client")
                    send(0x8, payload[:2])
                    break
                if opcode == 0x9:
                    send(0xA, payload)
                elif opcode in (0x0, 0x1, 0x2):
                    message += payload
                    if b0 & 0x80:
                        log(kind="WS-IN", path=path, message=short(message.decode("utf-8", "replace")))
                        message = b""
        except (OSError, ValueError):
            log(kind="WS-CLOSE", path=path, by="connection lost")
        finally:
            open_.clear()
            ws_sockets.discard(sock)


class TLSServer(ThreadingHTTPServer):
    """HTTPS: each connection's TLS handshake runs in its own thread."""
    tls = None

    def finish_request(self, request, client_address):
        try:
            request = self.tls.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError) as e:
            log(kind="TLS", client=client_address[0], error=str(e))
            return
        try:
            super().finish_request(request, client_address)
        finally:
            self.shutdown_request(request)


def main():
    global CONTENT
    parser = argparse.ArgumentParser(description="Stand-in for the player's own server (see the file's header).")
    parser.add_argument("--port", type=int, required=True, help="port on 127.0.0.1 (0: any free one)")
    parser.add_argument("--content", required=True, help="the content folder")
    parser.add_argument("--cert", help="PEM file with the private key and certificate: serve HTTPS")
    args = parser.parse_args()
    CONTENT = os.path.abspath(args.content)
    server = (TLSServer if args.cert else ThreadingHTTPServer)(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    if args.cert:
        server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        server.tls.minimum_version = ssl.TLSVersion.TLSv1_2
        server.tls.load_cert_chain(args.cert)

    def stop(signum, frame):
        threading.Thread(target=server.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("listening on %s://127.0.0.1:%d/ content %s" % ("https" if args.cert else "http", server.server_address[1],
                                                         CONTENT), flush=True)
    server.serve_forever()
    for sock in list(ws_sockets):
        try:
            sock.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass
    server.server_close()


if __name__ == "__main__":
    main()
