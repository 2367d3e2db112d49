#!/usr/bin/env bash
# Part of the stand-in backend: builds the stub server if needed, makes its TLS key store, the trust store and the
# JVM hosts file once (target/net/), then starts it in the background on 127.0.0.1:443 and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"

HOSTS="portal.example service.example resume-service.example api.calls.example media.calls.example messenger-host.example
assistant.example ringtones.example calls.example chat-server.example calls-api.example messenger.example app-server.example
messenger-server.example"
NET=target/net
JAR=target/stub-server.jar
PID=target/server.pid
LOG=target/server.log

answers() {
  curl -s -o /dev/null --max-time 3 -w '%{http_code}' --cacert "$NET/server.crt" \
    --resolve portal.example:443:127.0.0.1 https://portal.example/ 2>/dev/null | grep -q '^200$'
}

# Build when the jar is missing or older than the sources (offline first, then online).
if [ ! -f "$JAR" ] || [ -n "$(find pom.xml src -newer "$JAR" -print -quit)" ]; then
  mvn -B -q -o package -DskipTests >/dev/null 2>&1 || mvn -B -q package -DskipTests
fi

# Key store (self-signed, one SAN per host), trust store holding its certificate, and the hosts file.
mkdir -p "$NET"
if [ ! -f "$NET/server.p12" ] || [ ! -f "$NET/server.crt" ] || [ ! -f "$NET/truststore.p12" ]; then
  rm -f "$NET/server.p12" "$NET/server.crt" "$NET/truststore.p12"
  SAN="$(printf 'dns:%s,' $HOSTS)ip:127.0.0.1"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=portal.example, O=Stub server" \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore "$NET/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore "$NET/server.p12" -storepass changeit -file "$NET/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$NET/server.crt" -keystore "$NET/truststore.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
fi
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$NET/hosts"

# Already running with the current jar and keys: nothing to do. Running but stale: restart.
if [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then
  if [ ! "$JAR" -nt "$PID" ] && [ ! "$NET/server.p12" -nt "$PID" ] && answers; then
    echo "Stub server already running (pid $(cat "$PID"))"
    exit 0
  fi
  bash ./stop.sh
fi
if answers; then
  echo "Stub server already answering on 127.0.0.1:443"
  exit 0
fi

nohup java -Dfile.encoding=UTF-8 -jar "$JAR" --server.ssl.key-store="$PWD/$NET/server.p12" \
  --server.ssl.key-store-password=changeit </dev/null >"$LOG" 2>&1 &
echo $! > "$PID"
for _ in $(seq 1 120); do
  kill -0 "$(cat "$PID")" 2>/dev/null || break
  if answers; then
    echo "Stub server up (pid $(cat "$PID")), log $PWD/$LOG"
    exit 0
  fi
  sleep 1
done
echo "Stub server did not come up; last lines of $PWD/$LOG:" >&2
tail -n 30 "$LOG" >&2 || true
bash ./stop.sh >/dev/null 2>&1 || true
exit 1
