#!/bin/bash
# Starts the worker with a config folder: scripts/start.sh [VideoWorkerMain|VideoTesterMain] [CONFIG] [ARGS...]
# (defaults: VideoWorkerMain, config/). Builds the jar when missing, makes the working folders
# of the config, creates its databases from the shipped schema when they are missing (PostgreSQL
# on the host and port of db.main.url / db.nav.url, as db.main.user), and runs the program with
# stubs/bin (the stand-ins of cmd and the LTFS tools) on PATH.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
main=${1:-VideoWorkerMain}; shift || true
config=$(cd "${1:-$root/config}" && pwd); shift || true
prop() { sed -n "s/^$1[ \t]*=[ \t]*//p" "$config/config.properties" | tr -d '\r'; }
[ -f "$root/target/video-worker.jar" ] || (cd "$root" && mvn -B -q -DskipTests package)
for key in vs.load vs.ltfs vs.limbo vs.view; do mkdir -p "$(prop "$key")"; done
export PGOPTIONS="-c client_min_messages=warning"
for db in main nav; do
  url=$(prop "db.$db.url")
  hostport=${url#jdbc:postgresql://}; hostport=${hostport%%/*}; name=${url##*/}
  host=${hostport%%:*}; port=${hostport##*:}; [ "$port" = "$hostport" ] && port=5432
  user=$(prop "db.$db.user")
  schema=$root/src/main/resources/schema.sql; [ "$db" = nav ] && schema=$root/src/main/resources/schema-nav.sql
  export PGPASSWORD=$(prop "db.$db.password")
  if ! echo "SELECT 1 FROM pg_database WHERE datname = :'name'" | psql -h "$host" -p "$port" -U "$user" -d postgres -tA -v name="$name" | grep -q 1; then
    echo 'CREATE DATABASE :"name"' | psql -h "$host" -p "$port" -U "$user" -d postgres -q -v name="$name"
  fi
  psql -h "$host" -p "$port" -U "$user" -d "$name" -q -v ON_ERROR_STOP=1 -f "$schema"
done
export PATH="$root/stubs/bin:$PATH"
exec java -Dfile.encoding=UTF-8 -cp "$root/target/video-worker.jar" "com.talrabex.video.worker.$main" "$config" "$@"
