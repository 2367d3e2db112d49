#!/usr/bin/env bash
# Part of the stand-in backend: stops the stub server started by start.sh (by the pid in target/server.pid).
set -uo pipefail
cd "$(dirname "$0")"
PID=target/server.pid
[ -f "$PID" ] || { echo "Stub server not running"; exit 0; }
pid="$(cat "$PID")"
if kill -0 "$pid" 2>/dev/null; then
  kill "$pid"
  for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
fi
rm -f "$PID"
echo "Stub server stopped"
