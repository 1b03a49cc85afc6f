#!/bin/sh
# mp4box_extract.bat SRC DST: the first video stream of SRC as raw H.264 (Annex B) in DST.
exec ffmpeg -nostdin -loglevel error -y -i "$1" -map 0:v:0 -c:v copy -bsf:v h264_mp4toannexb -f h264 "$2"
