#!/bin/sh
# Stand-in for the tape library's LTFS format tool (vs.cmd.format), a device that is not here.
# formatLtfs.bat VOL empties the tape folder VOL and answers in the tool's words.
vol=$1
[ -d "$vol" ] || { echo "Tape $vol not found"; exit 1; }
find "$vol" -mindepth 1 -delete || { echo "Tape $vol format failed"; exit 1; }
echo "Tape $vol successfully formatted"
