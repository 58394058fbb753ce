#!/usr/bin/env bash
# Builds the project, then starts the stand-in server (iohub-control and iohub-work, on 127.0.0.1) and the example
# host, which finds the stand-in through discovery. Ctrl-C stops both.
# Settings (environment): STANDIN_PORT (default 13910), HOST_PORT (default 8080).
# The stand-in's log goes to target/standin.log, its results under target/standin-data; the host logs here.
set -euo pipefail
cd "$(dirname "$0")/.."

STANDIN_PORT="${STANDIN_PORT:-13910}"
HOST_PORT="${HOST_PORT:-8080}"

mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"

java -cp "$CP" com.teldatro.iohub.standin.StandInServer --standin.port="$STANDIN_PORT" > target/standin.log 2>&1 &
STANDIN_PID=$!
trap 'kill "$STANDIN_PID" 2>/dev/null || true' EXIT

for _ in $(seq 1 60); do
  if curl -s -o /dev/null "http://127.0.0.1:$STANDIN_PORT/"; then break; fi
  if ! kill -0 "$STANDIN_PID" 2>/dev/null; then echo "stand-in server did not start, see target/standin.log" >&2; exit 1; fi
  sleep 1
done
echo "stand-in server up on 127.0.0.1:$STANDIN_PORT (log: target/standin.log)"

java -cp "$CP" com.teldatro.iohub.example.ExampleHostApplication \
  --server.port="$HOST_PORT" \
  "--spring.cloud.discovery.client.simple.instances.iohub-control[0].uri=http://127.0.0.1:$STANDIN_PORT" \
  --iohub.client.io.work.port="$STANDIN_PORT" \
  --iohub.client.instant.control.port="$STANDIN_PORT"
