#!/bin/sh
# ffmpeg_screenshot.bat TIME SRC PICTURE: the frame of SRC at TIME (hh:mm:ss) as a JPEG.
exec ffmpeg -nostdin -loglevel error -y -ss "$1" -i "$2" -frames:v 1 -q:v 3 "$3"
