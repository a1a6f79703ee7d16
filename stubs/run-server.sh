#!/usr/bin/env bash
# Starts the stand-in of the management server (stubs/java/stubs/server/ManagementServer.java) on
# https://localhost:8443, keeping its CA in target/server-stub. Needs `mvn -B test-compile` first.
# Usage: stubs/run-server.sh [port] [token-seconds] [published windows versionCode...]
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -cp "target/classes:target/test-classes:$(cat target/test-classpath.txt)" stubs.server.ManagementServer target/server-stub "${1:-8443}" "${2:-900}" "${@:3}"
