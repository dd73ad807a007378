#!/bin/sh
# Builds the mod and starts it in the Fabric server stand-in (working folder run/), with the OSV
# stand-in answering its scans from stubs/osv/advisories.json or the data file given as $1.
# Jars put in run/libraries/ are on the server's classpath like its own libraries.
set -e
data=$(realpath "${1:-$(dirname "$0")/osv/advisories.json}")
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
mkdir -p run/libraries
python3 stubs/osv/osv_server.py --port 0 --data "$data" > run/osv.log 2>&1 &
osv=$!
trap 'kill $osv 2>/dev/null' EXIT
trap 'exit 130' INT TERM
until grep -q listening run/osv.log; do kill -0 $osv; sleep 0.1; done
url=$(sed -n 's/.*listening on //p' run/osv.log)
cd run
java -Dph4n70msecurity.osv.url="$url" \
    -cp "../target/ph4n70msecurity-1.0.0.jar:../target/ph4n70msecurity-1.0.0-server-stand-in.jar:../target/lib/*:libraries/*" \
    net.fabricmc.loader.ServerStandIn
