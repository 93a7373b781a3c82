#!/usr/bin/env bash
# Device stand-in start: builds the app, then runs it under Robolectric from its launcher
# (LoginActivity) against the backend stand-in, driven by commands on standard input
# (stubs/device/Console.kt). Usage: bash stubs/console.sh   or   bash stubs/console.sh < script.txt
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
S=target/standin
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -Dstandin.dir=$S -Djdk.net.hosts.file=$S/hosts -Djavax.net.ssl.trustStore=$S/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" co.mz.etickets.stubs.ConsoleMain
