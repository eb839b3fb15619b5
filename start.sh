#!/usr/bin/env bash
# Starts the stand-ins of stubs/ on this machine, then the app in its host here (Robolectric), which
# takes one action a line from the file named as $1, or from standard input.
set -eu
cd "$(dirname "$0")"
export DEVICE_PORT=${DEVICE_PORT:-8090} PRINTER_PORT=${PRINTER_PORT:-8008}
python3 stubs/device_server.py &
python3 stubs/printer.py &
input=$(mktemp -u)
mkfifo "$input"
trap 'kill $(jobs -p) 2>/dev/null; rm -f "$input"' EXIT
cat "${1:--}" <&0 > "$input" &
mvn -q -B test -Dtest=KioskHost -Dkiosk.server="http://127.0.0.1:$DEVICE_PORT" -Dkiosk.input="$input" < /dev/null
