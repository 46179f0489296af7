#!/usr/bin/env python3
"""Stand-in for a device's adbd on 127.0.0.1, for AdbClient (the player's ADB client, called by the
scripts' adbConnect/adbShell/adbClose). It is no rebuild of adbd: it speaks the ADB transport
(24-byte little-endian headers: command, arg0, arg1, length, checksum, magic = ~command; CNXN, AUTH,
OPEN, OKAY, WRTE, CLSE) and answers shell services from a data file; it runs nothing on this machine.
Python 3, standard library only, 127.0.0.1 only.

Start:  python3 stubs/adb/adbd.py --port 5555 [--auth none|key] [--keys FILE] [--refuse] [--shell FILE]
        (--port 0 picks a free port; the first line printed is "listening on 127.0.0.1:<port>")
Stop:   SIGTERM or SIGINT.

--auth none   the device asks for no key (CNXN answers CNXN at once).
--auth key    (default) CNXN answers an AUTH token; a signature (AUTH 2) by a key of --keys answers CNXN,
              any other a new token; a public key (AUTH 3) is added to --keys (the user allows it) and
              answers CNXN, unless --refuse (the user refuses it: the connection is closed). Keys and
              signatures are taken in adbd's forms: a key line "<base64 of the 524-byte RSA key
              structure> user@host" (adbkey.pub), a PKCS#1 v1.5 signature of the token as a SHA-1 digest.
--shell FILE  "command<TAB>output" lines (\\n in output for a line break): what "shell:command" prints;
              besides, "echo TEXT" prints TEXT, and any other command prints "<cmd>: not found".
Every message in and out is printed on stdout, one a line.
"""
import argparse, base64, os, signal, socket, socketserver, struct, sys, threading

CMD = {name: struct.unpack("<I", name.encode())[0] for name in ("CNXN", "AUTH", "OPEN", "OKAY", "CLSE", "WRTE")}
NAME = {v: k for k, v in CMD.items()}
SHA1_INFO = bytes.fromhex("3021300906052b0e03021a05000414")
ARGS = None
lock = threading.Lock()


def say(text):
    with lock:
        print(text, flush=True)


def adb_key(line):
    """(e, n) of a key line "<base64 RSA key structure> comment", or None. The structure is little-endian
    words: word count (64), n0inv, the modulus, R^2 mod n, the exponent."""
    try:
        blob = base64.b64decode(line.split()[0])
        words = struct.unpack("<I", blob[:4])[0]
        if words != 64 or len(blob) != 524:
            return None
        return struct.unpack("<I", blob[-4:])[0], int.from_bytes(blob[8:8 + 4 * words], "little")
    except Exception:
        return None


def known_keys():
    if not ARGS.keys or not os.path.isfile(ARGS.keys):
        return []
    return [k for k in (adb_key(l) for l in open(ARGS.keys) if l.strip()) if k]


def signed_by(key, token, signature):
    e, n = key
    size = (n.bit_length() + 7) // 8
    m = pow(int.from_bytes(signature, "big"), e, n).to_bytes(size, "big")
    digest = SHA1_INFO + token
    return m == b"\x00\x01" + b"\xff" * (size - 3 - len(digest)) + b"\x00" + digest


def shell_output(command):
    if ARGS.shell and os.path.isfile(ARGS.shell):
        for line in open(ARGS.shell, encoding="utf-8"):
            cmd, tab, out = line.rstrip("\n").partition("\t")
            if tab and cmd == command:
                return out.replace("\\n", "\n")
    if command.startswith("echo "):
        return command[5:] + "\n"
    return "%s: not found\n" % command.split(" ")[0]


class Handler(socketserver.BaseRequestHandler):
    def send(self, cmd, arg0, arg1, data=b""):
        self.request.sendall(struct.pack("<6I", CMD[cmd], arg0, arg1, len(data), sum(data) & 0xffffffff,
                                         CMD[cmd] ^ 0xffffffff) + data)
        say("out %s %d %d %r" % (cmd, arg0, arg1, data[:80]))

    def read(self):
        head = self.exactly(24)
        cmd, arg0, arg1, length, _, magic = struct.unpack("<6I", head)
        if magic != cmd ^ 0xffffffff:
            raise ValueError("bad magic")
        data = self.exactly(length) if length else b""
        say("in %s %d %d %r" % (NAME.get(cmd, hex(cmd)), arg0, arg1, data[:80]))
        return NAME.get(cmd), arg0, arg1, data

    def exactly(self, n):
        data = b""
        while len(data) < n:
            chunk = self.request.recv(n - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def handle(self):
        say("connection from %s:%d" % self.client_address)
        banner = b"device::ro.product.name=standin;ro.product.model=StandIn;ro.product.device=standin;\x00"
        token, stream = None, 0
        try:
            while True:
                cmd, arg0, arg1, data = self.read()
                if cmd == "CNXN":
                    if ARGS.auth == "none":
                        self.send("CNXN", 0x01000001, 4096, banner)
                    else:
                        token = os.urandom(20)
                        self.send("AUTH", 1, 0, token)
                elif cmd == "AUTH" and arg0 == 2 and token:
                    if any(signed_by(k, token, data) for k in known_keys()):
                        say("signature of a known key")
                        self.send("CNXN", 0x01000001, 4096, banner)
                    else:
                        say("signature of no known key")
                        token = os.urandom(20)
                        self.send("AUTH", 1, 0, token)
                elif cmd == "AUTH" and arg0 == 3:
                    line = data.rstrip(b"\x00").decode("utf-8", "replace").strip()
                    if ARGS.refuse or not adb_key(line):
                        say("public key refused")
                        return
                    say("public key allowed: %s" % line.split(" ", 1)[-1])
                    if ARGS.keys:
                        with open(ARGS.keys, "a") as f:
                            f.write(line + "\n")
                    self.send("CNXN", 0x01000001, 4096, banner)
                elif cmd == "OPEN":
                    service = data.rstrip(b"\x00").decode("utf-8", "replace")
                    stream += 1
                    if not service.startswith("shell:"):
                        self.send("CLSE", 0, arg0)
                        continue
                    self.send("OKAY", stream, arg0)
                    self.send("WRTE", stream, arg0, shell_output(service[6:]).encode("utf-8"))
                    self.read()  # the client's OKAY
                    self.send("CLSE", stream, arg0)
                elif cmd in ("OKAY", "CLSE"):
                    pass
                else:
                    say("unexpected %s" % cmd)
                    return
        except (EOFError, ConnectionError, ValueError) as e:
            say("connection closed (%s)" % (e.__class__.__name__))


def main():
    global ARGS
    parser = argparse.ArgumentParser(description="Stand-in for a device's adbd (see the file's header).")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--auth", choices=("none", "key"), default="key")
    parser.add_argument("--keys")
    parser.add_argument("--refuse", action="store_true")
    parser.add_argument("--shell")
    ARGS = parser.parse_args()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *a: threading.Thread(target=server.shutdown, daemon=True).start())
    signal.signal(signal.SIGINT, lambda *a: threading.Thread(target=server.shutdown, daemon=True).start())
    say("listening on 127.0.0.1:%d" % server.server_address[1])
    server.serve_forever()
    server.server_close()


if __name__ == "__main__":
    main()
