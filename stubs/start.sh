#!/usr/bin/env bash
# Starts the app here: the backend stand-in (stubs/server) on a port of this machine, then the app under
# Robolectric, its host (stubs/android/.../StartApp.kt), which writes a PNG of each tab under target/start/.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8798}
mkdir -p target
python3 -u stubs/server/garo_stub_server.py --port "$port" > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do grep -q listening target/stub-server.log && break; sleep 0.2; done
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dgaro.server="http://127.0.0.1:$port"
ls "$PWD"/target/start/*.png
