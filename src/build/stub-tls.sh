#!/usr/bin/env bash
# Test-time network for the stand-ins: a hosts file that maps the hosts fixed in the code to 127.0.0.1,
# and one PKCS12 file that is both the HTTPS stand-in's key and the test JVM's trust store.
set -euo pipefail
OUT=$1/stubs
HOSTS="api.cloud.189.cn cloud.189.cn upload.cloud.189.cn piaofang.maoyan.com image.tmdb.org"
mkdir -p "$OUT"
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$OUT/hosts"
if [ ! -f "$OUT/tls.p12" ]; then
  SAN=$(for h in localhost $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -storetype PKCS12 -keystore "$OUT/tls.p12" \
    -storepass tytystub -keypass tytystub -dname "CN=stub.local" -startdate "2000/01/01 00:00:00" -validity 36500 \
    -ext "SAN=$SAN" >/dev/null 2>&1
fi
