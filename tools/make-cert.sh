#!/usr/bin/env bash
# Makes, at run time, what an HTTPS server stand-in on 127.0.0.1 needs and what lets a JVM trust it:
#   DIR/server.pem       a new EC key pair and a self-signed certificate for IP 127.0.0.1 (stubs/server/tvserver.py --cert)
#   DIR/truststore.p12   that certificate alone, as a PKCS12 trust store, password "changeit"
#                        (-Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit)
# Nothing of it is kept in the tree: each run makes its own.
#   bash tools/make-cert.sh DIR
set -euo pipefail
DIR=${1:?usage: make-cert.sh DIR}
mkdir -p "$DIR"
rm -f "$DIR/server.pem" "$DIR/cert.pem" "$DIR/truststore.p12"
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -days 2 -subj "/CN=127.0.0.1" \
  -addext "subjectAltName=IP:127.0.0.1" -keyout "$DIR/server.pem" -out "$DIR/cert.pem" 2>/dev/null
cat "$DIR/cert.pem" >> "$DIR/server.pem"
keytool -importcert -noprompt -alias tvserver -file "$DIR/cert.pem" -keystore "$DIR/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
