#!/bin/sh
# dav_convert.bat SRC DST: the video of the DAV recording SRC (DHAV frames) as an MP4.
exec ffmpeg -nostdin -loglevel error -y -f dhav -i "$1" -map 0:v:0 -c:v copy -f mp4 "$2"
