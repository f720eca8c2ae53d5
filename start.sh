#!/usr/bin/env bash
# Starts stubs/server on 127.0.0.1:8480, then the app's launcher activity under Robolectric;
# its first screen is written to target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
java -cp target/test-classes stubserver.StubServer 8480 stubs/server/data.json &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=Start
