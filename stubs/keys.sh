#!/usr/bin/env bash
# Makes the stand-in boards server's key (a certificate for bbs.jpnkn.com and jbbs.shitaraba.net)
# as DIR/server.p12, and a trust store holding that certificate as DIR/trust.p12 (password changeit).
set -euo pipefail
dir=${1:-target/tls}
mkdir -p "$dir" && cd "$dir"
[ -f server.p12 ] && [ -f trust.p12 ] && exit 0
rm -f server.p12 trust.p12
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=bbs.jpnkn.com \
    -ext SAN=dns:bbs.jpnkn.com,dns:jbbs.shitaraba.net -storetype PKCS12 -keystore server.p12 -storepass changeit
keytool -exportcert -alias stub -keystore server.p12 -storepass changeit -file stub.crt
keytool -importcert -noprompt -alias stub -file stub.crt -storetype PKCS12 -keystore trust.p12 -storepass changeit
