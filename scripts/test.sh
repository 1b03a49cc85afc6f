#!/bin/bash
# Builds the project and runs its tests against a throwaway PostgreSQL server: initdb into a
# temporary folder, the server on 127.0.0.1 and a free port (as the user postgres when run as
# root), removed again at the end. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
pgbin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
[ -n "$pgbin" ] || { echo "PostgreSQL server not installed" >&2; exit 1; }
# run from the server's folder, which the user postgres can enter whatever the checkout's folder is
as_pg() { (cd "$dir" && if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi); }
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
dir=$(mktemp -d /tmp/vw-pg.XXXXXX)
[ "$(id -u)" = 0 ] && chown postgres "$dir"
as_pg "$pgbin/initdb" -D "$dir/data" -U postgres -A trust >/dev/null
as_pg "$pgbin/pg_ctl" -D "$dir/data" -o "-h 127.0.0.1 -p $port -k $dir" -l "$dir/server.log" -w start >/dev/null
trap 'as_pg "$pgbin/pg_ctl" -D "$dir/data" -m immediate stop >/dev/null; rm -rf "$dir"' EXIT
export VW_TEST_PG_PORT=$port
mvn -B verify "$@"
