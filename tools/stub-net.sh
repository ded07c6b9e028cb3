#!/usr/bin/env bash
# Build step run by the pom: maps every host of stubs/hosts.txt to the stand-in servers' loopback
# address (a hosts file for -Djdk.net.hosts.file) and makes a self-signed certificate for them
# (a PKCS12 store the stand-in serves and the app's JVM trusts).
set -euo pipefail
target=$1; base=$2; ip=${3:-127.0.0.1}
out=$target/stub; mkdir -p "$out"
hosts=$(grep -v '^\s*$' "$base/stubs/hosts.txt")
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "$ip $h"; done; } > "$out/hosts"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)dns:localhost,ip:$ip
if [ ! -f "$out/keystore.p12" ] || [ "$base/stubs/hosts.txt" -nt "$out/keystore.p12" ]; then
  rm -f "$out/keystore.p12"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$san" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
