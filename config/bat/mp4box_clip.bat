#!/bin/sh
# mp4box_clip.bat START END SRC DST: the part of SRC from START to END (hh:mm:ss) as an MP4.
exec ffmpeg -nostdin -loglevel error -y -i "$3" -ss "$1" -to "$2" -map 0:v:0 -c:v libx264 -preset veryfast -f mp4 "$4"
