#!/bin/bash
# Starts the installer as on a RedHat-like host (stubs/redhat, see README), without changing this
# machine: in a private mount namespace /etc and /usr/bin get overlays holding the stand-in
# release file and gpk-install-local-file; a local HTTP server on port 18765 serves a test
# package and logs the analytics GET; the local system.properties comes first on the classpath.
# The installer's temporary folder is the script's work folder, which is removed at the end.
# Run as root from the project root after `mvn package`; arguments go to the installer.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$stubs/../.." && pwd)
work=$(mktemp -d)
mkdir -p "$work/site" "$work/etc" "$work/bin" "$work/ow1" "$work/ow2" "$work/cp/org/melrafen/installer/properties"
head -c 300000 /dev/urandom > "$work/site/el7.x86_64.rpm"
cp "$stubs/redhat-release" "$work/etc/"
cp "$stubs/gpk-install-local-file" "$work/bin/"
cp "$stubs/system.properties" "$work/cp/org/melrafen/installer/properties/"
(cd "$work/site" && exec python3 -m http.server 18765 --bind 127.0.0.1 2> "$work/http.log") &
server=$!
trap 'kill $server; rm -rf "$work"' EXIT
sleep 1
export GPK_RECORD="$work/gpk-installed.txt"
unshare -m bash -c "
  mount -t overlay overlay -o lowerdir=/etc,upperdir=$work/etc,workdir=$work/ow1 /etc
  mount -t overlay overlay -o lowerdir=/usr/bin,upperdir=$work/bin,workdir=$work/ow2 /usr/bin
  cd '$work' && java -Djava.io.tmpdir='$work' -Dgoogleanalytics.endpoint=http://localhost:18765/__utm.gif \
    -cp '$work/cp:$top/target/classes:$top/target/lib/*' org.melrafen.installer.Launcher $*"
echo "requests:"; cat "$work/http.log"
echo "handed to gpk-install-local-file:"; cat "$GPK_RECORD" 2>/dev/null || echo none
