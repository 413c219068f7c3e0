#!/bin/sh
# Starts the app here: the stand-ins, a scene recording when none is given, and MainActivity
# under Robolectric for SECONDS (default 20), printing the status rows and saving
# target/screen.png. Extra -D options go to the run, e.g. -Dlink=bolltest://kod/123456
# -Dsearch=true -Drecord=true -Dbolltest.recording=DIR.
set -e
cd "$(dirname "$0")"
seconds=${1:-20}
[ $# -gt 0 ] && shift
mvn -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false -Dseconds="$seconds" \
    -Dtest.quiet=false "$@"
echo "screenshot: target/screen.png"
