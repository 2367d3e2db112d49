#!/usr/bin/env bash
# Starts the program as its users run it: the stub server, then the launcher activity under Robolectric as the host.
# The first screen is saved as target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh
trap 'bash stubs/server/stop.sh' EXIT
mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
echo "First screen: $PWD/target/first-screen.png"
