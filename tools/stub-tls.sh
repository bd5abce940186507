#!/usr/bin/env bash
# Makes a self-signed certificate for every host in the stand-ins' hosts file, and a trust store
# holding it, so that the app's https calls reach the stand-in servers on this machine.
set -euo pipefail
hosts=$1 out=$2
san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' "$hosts")
stamp=$out/san.txt
if [ -f "$out/truststore.p12" ] && [ "$(cat "$stamp" 2>/dev/null)" = "$san" ]; then exit 0; fi
rm -rf "$out"; mkdir -p "$out"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.cer"
keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -storetype PKCS12 \
    -keystore "$out/truststore.p12" -storepass changeit
echo "$san" > "$stamp"
