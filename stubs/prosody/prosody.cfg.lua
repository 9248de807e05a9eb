-- Stands in for the app's production chat server: Debian's prosody configured as the local XMPP
-- server "chat.example" (c2s on 127.0.0.1:5222, plain connections allowed on loopback).
-- Started by stubs/prosody/start.sh, which sets PROSODY_DIR to a writable run directory
-- (data, log, pid).

run_as_root = true
umask = "022"

-- Everything this server writes lives under $PROSODY_DIR (default /tmp/prosody-chat).
data_path = (ENV_PROSODY_DIR or "/tmp/prosody-chat") .. "/data"
pidfile = (ENV_PROSODY_DIR or "/tmp/prosody-chat") .. "/prosody.pid"
certificates = (ENV_PROSODY_DIR or "/tmp/prosody-chat") .. "/certs"
log = {
	info = (ENV_PROSODY_DIR or "/tmp/prosody-chat") .. "/prosody.log";
	error = (ENV_PROSODY_DIR or "/tmp/prosody-chat") .. "/prosody.err";
}

-- Client connections on loopback only; no server-to-server, no HTTP.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
modules_disabled = { "s2s" }

modules_enabled = {
	"disco";
	"roster";
	"saslauth";
	"ping";
	"register";
	"time";
	"version";
	"posix";
}

-- No TLS on loopback: plain c2s with SCRAM or PLAIN auth.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

-- The app server creates each user's chat account at sign-up by in-band registration.
allow_registration = true

VirtualHost "chat.example"
