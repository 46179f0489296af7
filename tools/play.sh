#!/usr/bin/env bash
# The start command: runs the player under Robolectric as Android would start it (the manifest's
# application, then the launcher activity) against the server stand-in serving a content folder.
#
#   bash tools/play.sh --content DIR --ini FILE [--seconds N] [--events FILE] [--out DIR] [--port P] [--config DIR]
#                      [--screenshots] [--https] [--prefs FILE] [--display QUALIFIERS]... [--deny PERMISSION]...
#
# DIR is served by stubs/server/tvserver.py on port P (default: a free one) of 127.0.0.1; "{server}" in the INI is replaced
# by that server's address (http://127.0.0.1:PORT), so the INI points ServerRoot/ServiceURL at it as a
# configured player's would. It prints each screen (view tree) as it changes and the log; --screenshots
# also writes PNGs (Robolectric's native graphics). What the player sent stands in DIR/received.log.
# --https: the stand-in serves HTTPS (the REST device API allows nothing else) with a key pair and certificate
# made for this run (tools/make-cert.sh, in OUT/tls), which the player's JVM trusts through its own trust
# store setting (javax.net.ssl.trustStore); {server} is then https://127.0.0.1:PORT.
# --prefs FILE: "key=value" lines ({server} replaced) stored in the device API's settings before the start.
# --config DIR: its files go beside TVSlide.ini in the device's config folder (servers.xml ...).
# --display QUALIFIERS: adds a presentation display (a second screen), e.g. --display w1280dp-h720dp.
# --deny PERMISSION: takes a permission away (the player is installed with android.permission.READ_PHONE_STATE).
set -euo pipefail
cd "$(dirname "$0")/.."
SECONDS_TO_RUN=20; PORT=0; EVENTS=""; CONFIG=""; OUT="$PWD/target/player"; GRAPHICS=""; HTTPS=""; PREFS=""; DISPLAYS=""; DENIED=""
while [ $# -gt 0 ]; do
  case "$1" in
    --content) CONTENT=$(cd "$2" && pwd); shift 2;;
    --ini) INI=$(cd "$(dirname "$2")" && pwd)/$(basename "$2"); shift 2;;
    --seconds) SECONDS_TO_RUN="$2"; shift 2;;
    --port) PORT="$2"; shift 2;;
    --events) EVENTS=$(cd "$(dirname "$2")" && pwd)/$(basename "$2"); shift 2;;
    --config) CONFIG=$(cd "$2" && pwd); shift 2;;
    --out) mkdir -p "$2"; OUT=$(cd "$2" && pwd); shift 2;;
    --screenshots) GRAPHICS="-Drobolectric.graphicsMode=NATIVE"; shift;;
    --https) HTTPS=1; shift;;
    --prefs) PREFS=$(cd "$(dirname "$2")" && pwd)/$(basename "$2"); shift 2;;
    --display) DISPLAYS="${DISPLAYS:+$DISPLAYS,}$2"; shift 2;;
    --deny) DENIED="${DENIED:+$DENIED,}$2"; shift 2;;
    *) echo "unknown argument $1" >&2; exit 2;;
  esac
done
[ -n "${CONTENT:-}" ] && [ -n "${INI:-}" ] || { sed -n 2,17p "$0"; exit 2; }
mkdir -p "$OUT"
TLS=()
if [ -n "$HTTPS" ]; then
  bash tools/make-cert.sh "$OUT/tls"
  TLS=(-Djavax.net.ssl.trustStore="$OUT/tls/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit
       -Djavax.net.ssl.trustStoreType=PKCS12)
fi
python3 stubs/server/tvserver.py --port "$PORT" --content "$CONTENT" ${HTTPS:+--cert "$OUT/tls/server.pem"} \
  > "$OUT/server.out" 2>&1 &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null || true' EXIT
for _ in $(seq 50); do grep -q "listening on" "$OUT/server.out" 2>/dev/null && break; sleep 0.1; done
SERVER=$(grep -Eo 'https?://127.0.0.1:[0-9]*' "$OUT/server.out" | head -1)
[ -n "$SERVER" ] || { cat "$OUT/server.out" >&2; exit 1; }
sed "s#{server}#$SERVER#g" "$INI" > "$OUT/TVSlide.ini"
[ -z "$PREFS" ] || sed "s#{server}#$SERVER#g" "$PREFS" > "$OUT/prefs.txt"
echo "server stand-in at $SERVER serving $CONTENT"
mvn -B -q test -Dtest=PlayerHost -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false \
  -Dplayer.ini="$OUT/TVSlide.ini" -Dplayer.seconds="$SECONDS_TO_RUN" -Dplayer.events="$EVENTS" -Dplayer.config="$CONFIG" -Dplayer.displays="$DISPLAYS" -Dplayer.denied="$DENIED" \
  -Dplayer.out="$OUT" ${PREFS:+-Dplayer.prefs="$OUT/prefs.txt"} "${TLS[@]}" $GRAPHICS
