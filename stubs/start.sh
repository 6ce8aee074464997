#!/usr/bin/env bash
# Starts the stand-ins on this machine, unless already up: Azurite (Azure Storage emulator,
# 127.0.0.1:10000-10002, data in target/azurite) and the backend stand-in server
# (stubs/server: https and http on localhost:8443 and localhost:8080). Waits until both answer.
#   bash stubs/start.sh        start (idempotent)
#   bash stubs/start.sh stop   stop what this script started
# Logs and pids: target/stubs/. Needs `npm install` in stubs/ once.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=target/stubs
mkdir -p "$RUN" target/azurite

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ "${1:-}" = stop ]; then
  for name in server azurite; do
    if [ -f "$RUN/$name.pid" ]; then
      kill "$(cat "$RUN/$name.pid")" 2>/dev/null || true
      rm -f "$RUN/$name.pid"
    fi
  done
  exit 0
fi

if ! up 10000 || ! up 10001 || ! up 10002; then
  setsid nohup stubs/node_modules/.bin/azurite --skipApiVersionCheck --loose --location target/azurite \
    --blobHost 127.0.0.1 --queueHost 127.0.0.1 --tableHost 127.0.0.1 \
    > "$RUN/azurite.log" 2>&1 < /dev/null &
  echo $! > "$RUN/azurite.pid"
fi

if ! up 8443 || ! up 8080; then
  # Classpath: the build's test classpath when there is one, else Jackson from the local Maven repository.
  if [ -f target/test-classpath.txt ]; then
    CP=$(cat target/test-classpath.txt)
  else
    JACKSON=~/.m2/repository/com/fasterxml/jackson/core
    [ -f "$JACKSON/jackson-databind/2.17.2/jackson-databind-2.17.2.jar" ] ||
      mvn -q dependency:get -Dartifact=com.fasterxml.jackson.core:jackson-databind:2.17.2
    CP=$(ls "$JACKSON"/jackson-{databind,core,annotations}/2.17.2/*-2.17.2.jar | tr '\n' ':')
  fi
  javac -nowarn -d target/stubs-classes -cp "$CP" stubs/server/com/drasario/stubs/*.java
  setsid nohup java -cp "target/stubs-classes:$CP" com.drasario.stubs.StandInServer \
    > "$RUN/server.log" 2>&1 < /dev/null &
  echo $! > "$RUN/server.pid"
fi

for _ in $(seq 1 120); do
  if up 10000 && up 10001 && up 10002 && up 8443 && up 8080; then
    echo "Stand-ins up: Azurite 127.0.0.1:10000-10002, server localhost:8443 (https) and localhost:8080 (http)"
    exit 0
  fi
  sleep 0.5
done
echo "Stand-ins did not come up; see $RUN/azurite.log and $RUN/server.log" >&2
exit 1
