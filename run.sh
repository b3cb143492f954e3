#!/usr/bin/env bash
# Starts the app under Robolectric with the launcher that plays the phone, and the stand-ins in stubs/.
# Commands are read from standard input (see README.md).
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
	-cp "target/test-classes:target/classes:target/aar/monitor/classes:$(cat target/classpath.txt)" br.com.dorvotia.mobponto.Launcher
