#!/usr/bin/env bash
# Stand-in setup: makes the self-signed certificate that the Open-Meteo stand-in serves for both
# Open-Meteo host names, and a trust store holding it for the JVM that runs the mod.
# Usage: stubs/certificate.sh <folder>   (writes keystore.p12 and truststore.p12 there once)
set -euo pipefail
dir=$1
pass=changeit
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/standin.crt"
keytool -genkeypair -alias open-meteo -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.open-meteo.com" -ext "SAN=dns:api.open-meteo.com,dns:geocoding-api.open-meteo.com" \
    -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass "$pass" -keypass "$pass" 2>/dev/null
keytool -exportcert -alias open-meteo -keystore "$dir/keystore.p12" -storepass "$pass" \
    -file "$dir/standin.crt" 2>/dev/null
keytool -importcert -noprompt -alias open-meteo -file "$dir/standin.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass "$pass" 2>/dev/null
