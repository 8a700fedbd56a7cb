#!/usr/bin/env bash
# Starts the stand-ins with Weather Tracker: the Open-Meteo stand-in on 127.0.0.1:443 (needs root
# for the port) and the dedicated-server stand-in, whose console is this terminal. The server's
# working folder is run/ (config/, world/); both are left out of git.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$PWD/target/classes:$(cat target/classpath.txt)"
java -cp "$cp" standin.OpenMeteoStandIn 127.0.0.1 443 target/standin/keystore.p12 changeit stubs/openmeteo &
openmeteo=$!
trap 'kill $openmeteo 2>/dev/null' EXIT
mkdir -p run
cd run
java -Djdk.net.hosts.file=../stubs/hosts -Djavax.net.ssl.trustStore=../target/standin/truststore.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit -cp "$cp" \
    standin.DedicatedServer
