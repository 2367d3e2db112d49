#!/usr/bin/env bash
# Builds the app and runs every test under Robolectric against the stub server, which it starts and stops itself.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh
trap 'bash stubs/server/stop.sh' EXIT
mvn -B test "$@"
