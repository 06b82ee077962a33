-- Stand-in for QuickBlox's chat server: Debian's prosody as the XMPP server of the QuickBlox chat,
-- on 127.0.0.1 only. start.sh fills @DIR@ (its folder) and @PORT@ (its client port).
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
certificates = "@DIR@"
log = { info = "@DIR@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
c2s_interfaces = { "127.0.0.1" }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }
s2s_ports = { }
http_ports = { }
https_ports = { }

-- TLS with the certificate that start.sh makes for chat.local: the app's connection requires it
-- before it logs in with a password.
c2s_require_encryption = true
ssl = { certificate = "@DIR@/chat.local.crt"; key = "@DIR@/chat.local.key"; }
authentication = "internal_plain"

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "carbons"; "ping"; }
modules_disabled = { "s2s"; }

-- The users' domain, as QBChatMessage.CHAT_DOMAIN names it.
VirtualHost "chat.local"

-- The dialogs' rooms (<room id>_dialog@muc.chat.local), open once entered.
Component "muc.chat.local" "muc"
    muc_room_locking = false
