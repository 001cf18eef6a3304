#!/usr/bin/env bash
# Runs a command while stubs/StandIn.java (the stand-in for the app's outside servers) listens on 127.0.0.1:443,
# then stops the stand-in by its process id. The stand-in writes target/standin/hosts once it listens.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -f target/standin/hosts
java stubs/StandIn.java & standin=$!
trap 'kill "$standin" 2>/dev/null || true' EXIT
for i in $(seq 120); do [ -f target/standin/hosts ] && break; kill -0 "$standin"; sleep 1; done
[ -f target/standin/hosts ]
"$@"
