#!/usr/bin/env bash
# Starts the local XMPP server (Debian's prosody, config stubs/prosody/prosody.cfg.lua) in the
# background and waits until 127.0.0.1:5222 accepts connections. Idempotent: does nothing when the
# port already answers.
#   stubs/prosody/start.sh          start (run dir $PROSODY_DIR, default /tmp/prosody-chat)
#   stubs/prosody/start.sh stop     stop the prosody this script started
set -e
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_DIR=${PROSODY_DIR:-/tmp/prosody-chat}
mkdir -p "$PROSODY_DIR/data" "$PROSODY_DIR/certs"

port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

if [ "$1" = stop ]; then
    [ -s "$PROSODY_DIR/prosody.pid" ] && kill "$(cat "$PROSODY_DIR/prosody.pid")" 2>/dev/null || true
    exit 0
fi

port_open && exit 0

if ! command -v prosody >/dev/null; then
    apt-get install -y prosody >/dev/null
fi

nohup prosody --config "$here/prosody.cfg.lua" -F > "$PROSODY_DIR/stdout.log" 2>&1 < /dev/null &

for i in $(seq 1 100); do
    port_open && exit 0
    sleep 0.1
done
echo "prosody did not open 127.0.0.1:5222; see $PROSODY_DIR/" >&2
tail -20 "$PROSODY_DIR/stdout.log" "$PROSODY_DIR/prosody.err" >&2 2>/dev/null || true
exit 1
