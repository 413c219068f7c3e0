#!/bin/sh
# Starts the app here: the stand-in server (stubs/server.py; STUB_SEND=FILE gives it messages to
# send), the RTMP peer (nginx, stubs/nginx-rtmp.conf), a scene recording when none is given,
# and MainActivity under Robolectric for SECONDS (default 20), printing the status rows and
# saving target/screen.png. Extra -D options go to the run, e.g. -Dlink=bolltest://kamera?kod=234567 -Dsearch=true -Drecord=true
# -Dbolltest.recording=DIR.
set -e
cd "$(dirname "$0")"
seconds=${1:-20}
[ $# -gt 0 ] && shift
mkdir -p target/stubs
python3 stubs/server.py --dir target/stubs ${STUB_SEND:+--send "$STUB_SEND"} > target/stubs/server.out 2>&1 &
server=$!
# The RTMP peer for Sändning+, recording into target/stubs/nginx/rec.
mkdir -p target/stubs/nginx/rec
sed "s|record_path REC;|record_path $PWD/target/stubs/nginx/rec;|" stubs/nginx-rtmp.conf > target/stubs/nginx/nginx.conf
nginx -p target/stubs/nginx/ -c nginx.conf &
peer=$!
trap 'kill $server $peer 2>/dev/null' EXIT
until python3 -c 'import socket; socket.create_connection(("127.0.0.1", 8765), 1)' 2>/dev/null; do
    kill -0 $server 2>/dev/null || { cat target/stubs/server.out; exit 1; }
    sleep 0.2
done
mvn -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false -Dseconds="$seconds" -Dtest.quiet=false "$@"
echo "screenshot: target/screen.png · server log: target/stubs/server.log"
