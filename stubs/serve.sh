#!/bin/sh
# The track server that the app's playlist points at, stood in for by a plain static file server:
# it serves the few short WAV files in tracks/ on http://127.0.0.1:8000/, the address in the
# string resource track_server_url (src/main/res/values/player.xml). The playlist arrays
# (src/main/res/values/arrays.xml) name the files relative to it.
#   sh stubs/serve.sh        (Ctrl-C stops it)
exec python3 -m http.server --bind 127.0.0.1 8000 --directory "$(dirname "$0")/tracks"
