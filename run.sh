#!/usr/bin/env bash
# Starts the app under Robolectric with the launcher that plays the phone, and the stand-ins in stubs/.
# Commands are read from standard input (see README.md).
set -e
cd "$(dirname "$0")"
T=${BUILD_DIR:-target}
mvn -q -B test-compile dependency:build-classpath -Dbuild.dir="$T" -Dmdep.outputFile="$T/classpath.txt" -Dmdep.includeScope=test >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
	-cp "$T/test-classes:$T/classes:$T/aar/monitor/classes:$(cat "$T/classpath.txt")" br.com.dorvotia.mobponto.Launcher
