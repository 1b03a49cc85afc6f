#!/bin/sh
# mp4box_plusdash.bat IN.h264 OUT.mp4, run in IN's folder: the raw H.264 IN (25 frames a second)
# is put into OUT, then made a single-file DASH stream beside it, OUT's name with .mpd (the
# manifest) and _dashinit.mp4 (the media); OUT is removed.
base=${2%.*}
ffmpeg -nostdin -loglevel error -y -r 25 -f h264 -i "$1" -map 0:v:0 -c:v copy -f mp4 "$2" || exit 1
ffmpeg -nostdin -loglevel error -y -i "$2" -map 0:v:0 -c:v copy \
  -f dash -single_file 1 -single_file_name "${base}_dashinit.mp4" "${base}.mpd" || exit 1
rm -f "$2"
