#!/bin/bash
# Starts the stand-in phone (with the stand-in server) and the app's launcher activity.
# Usage: stubs/device/phone.sh [actions-file]   (no file: actions are read from standard input)
set -e
cd "$(dirname "$0")/../.."
mvn -q -B test-compile </dev/null
[ target/phone-cp.txt -nt pom.xml ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/phone-cp.txt </dev/null
java -Drobolectric.usePreinstrumentedJars=false -Dphone.script="$([ -n "$1" ] && realpath "$1")" \
	-cp "target/test-classes:target/classes:$(cat target/phone-cp.txt)" org.junit.runner.JUnitCore stubdevice.PhoneMain
