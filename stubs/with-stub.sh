#!/usr/bin/env bash
# Starts the stand-in backend (server.py) on 127.0.0.1:${XQ63_STUB_PORT:-8963}, runs the given
# command, then stops the server. Usage: stubs/with-stub.sh mvn -B test
set -u
port="${XQ63_STUB_PORT:-8963}"
python3 "$(dirname "$0")/server.py" "$port" &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for _ in $(seq 50); do
  python3 -c "import socket; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null && break
  sleep 0.2
done
"$@"
