#!/bin/sh
# Stand-in for the podcast download server, which cannot be had here: it serves the local files in
# files/ beside this script (podcast_002.mp3, the remote podcast named by <URL> in
# src/main/assets/podcast_list.xml) over HTTP with python3's http.server.
# Usage: serve.sh [PORT]   (default 8765, the port in podcast_list.xml; binds 127.0.0.1 only)
# Works from any current directory.
PORT="${1:-8765}"
DIR="$(cd "$(dirname "$0")" && pwd)/files"
exec python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$DIR"
