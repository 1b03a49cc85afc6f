#!/bin/sh
# Stand-in for the tape library's LTFS volume list (vs.cmd.info), a device that is not here.
# Run in <config>/bat, it reports each folder under the config's vs.ltfs as a mounted tape, in the
# tool's line format: its absolute path, then capacity and remaining space of its file system.
ltfs=$(sed -n 's/^vs\.ltfs[ \t]*=[ \t]*//p' ../config.properties | tr -d '\r')
[ -d "$ltfs" ] || { echo "LTFS library not found: $ltfs" >&2; exit 1; }
addr=1500
for dir in "$ltfs"/*/; do
  [ -d "$dir" ] || continue
  dir=${dir%/}
  free=$(df -Pk "$dir" | awk 'NR==2 {print $4}')
  used=$(du -sk "$dir" | awk '{print $1}')
  awk -v n="$dir" -v l="$(basename "$dir")" -v a="$addr" -v f="$free" -v u="$used" 'BEGIN {
    printf "%s -> Location: %s, Address: %d, Capacity: %.1f GiB, Remaining: %.1f GiB, Status: Mounted.\n",
      n, l, a, (f + u) / 1048576, f / 1048576 }'
  addr=$((addr + 1))
done
