#!/usr/bin/env bash
# Starts TXSD Desktop against the stand-in server (stubs/server/StandInServer.java): builds the
# program, starts the server in the background (its console, with the sign-in codes, goes to this
# terminal and to stubs/run/server.log), waits for the settings it writes, then runs the program
# with those settings ahead of its own on the class path and the stand-in's certificate as its
# trust store. The J2534 stand-ins (stubs/build.sh: the passthru adapter, the registry and the
# bridge) come with it. The server stops when the program exits. Port 443 needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=stubs/run
mvn -B -ntp -q package -DskipTests
mvn -B -ntp -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
stubs/build.sh
mkdir -p "$RUN"
rm -f "$RUN/conf/app.properties"
java stubs/server/StandInServer.java src/main/resources/app.properties "$RUN" > >(tee "$RUN/server.log") 2>&1 &
SERVER=$!
trap 'kill "$SERVER" 2>/dev/null || true' EXIT
until [ -f "$RUN/conf/app.properties" ]; do
    kill -0 "$SERVER" 2>/dev/null || { echo "The stand-in server did not start; see $RUN/server.log" >&2; exit 1; }
    sleep 0.5
done
java -Djavax.net.ssl.trustStore="$RUN/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Djna.library.path=target/stubs -Dtxsd.bridge.java=stubs/bridge/java -Dtxsd.bridge.jar=stubs/bridge/BridgeStandIn.java \
    -cp "$RUN/conf:target/classes:target/lib/*" com.talvitia.desktop.MainKt "$@"
