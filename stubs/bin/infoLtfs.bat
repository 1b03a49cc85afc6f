#!/bin/sh
# Stand-in for the tape library's LTFS volume list (vs.cmd.info), a device that is not here.
# Run in <config>/bat, it reports each folder under the config's vs.ltfs as a tape mounted in a
# drive, in the tool's line format: the drive (LTO-1, LTO-2, ...), the tape's label (here the
# folder's absolute path, the name formatLtfs.bat takes), then capacity and remaining space.
ltfs=$(sed -n 's/^vs\.ltfs[ \t]*=[ \t]*//p' ../config.properties | tr -d '\r')
[ -d "$ltfs" ] || { echo "LTFS library not found: $ltfs" >&2; exit 1; }
addr=1500
for dir in "$ltfs"/*/; do
  [ -d "$dir" ] || continue
  dir=${dir%/}
  free=$(df -Pk "$dir" | awk 'NR==2 {print $4}')
  used=$(du -sk "$dir" | awk '{print $1}')
  awk -v n="LTO-$((addr - 1499))" -v l="$dir" -v a="$addr" -v f="$free" -v u="$used" 'BEGIN {
    printf "%s -> Location: %s, Address: %d, Capacity: %.1f GiB, Remaining: %.1f GiB, Status: Mounted.\n",
      n, l, a, (f + u) / 1048576, f / 1048576 }'
  addr=$((addr + 1))
done
