#!/bin/sh
# Starts the QuickBlox chat's stand-in XMPP server (Debian's prosody) as the current user on
# 127.0.0.1: start.sh PORT [DIR]. DIR (a new temporary folder when left out) gets the filled
# prosody.cfg.lua, the server's certificate chat.local.crt with its key, the data, the log and the
# pid; a user is added by writing DIR/data/chat%2elocal/accounts/<user>.dat (or: prosodyctl
# --config DIR/prosody.cfg.lua register <user> chat.local <password>). The script runs prosody in the foreground until it is stopped.
set -e
port="$1"
dir="${2:-$(mktemp -d)}"
if [ -z "$port" ]; then
    echo "usage: $0 PORT [DIR]" >&2
    exit 2
fi
mkdir -p "$dir/data"
# The server's certificate for chat.local (its own issuer), which the chat's clients are given to
# trust; one already in DIR is kept.
[ -f "$dir/chat.local.crt" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj /CN=chat.local -addext subjectAltName=DNS:chat.local \
    -keyout "$dir/chat.local.key" -out "$dir/chat.local.crt" 2>/dev/null
sed -e "s|@DIR@|$dir|g" -e "s|@PORT@|$port|g" "$(dirname "$0")/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
echo "prosody on 127.0.0.1:$port in $dir"
exec prosody --config "$dir/prosody.cfg.lua" -F
