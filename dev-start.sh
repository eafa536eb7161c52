#!/usr/bin/env bash
# Starts the program through MyMain, the dev launcher, on http://localhost:8091/ with all it
# needs: the war, the projectDir layout MyMain's paths expect, a metrics HSQLDB server for dev
# mode on the port DbConfig reads (9101), and the stand-ins' settings (home folder target/dev/home,
# one manager, localhost, whose admin REST port is MyMain's port, and the grid description
# stubs/grid.json). Scalatra 2.6 closes resource streams by reflection, which JDK 17 allows only
# with sun.nio.ch opened. Extra arguments are passed to the JVM, e.g. -Dcom.gs.security.enabled=true.
set -e
cd "$(dirname "$0")"
root=$(pwd)
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/dev-classpath.txt
project=target/dev/project/xap-extensions/xap-admin-rest/restui
mkdir -p "$project" target/dev/home/work target/dev/home/config/ui
ln -sfn "$root" "$project/gs-ops-manager"
classpath=$(cat target/dev-classpath.txt)
java -cp "$classpath" org.hsqldb.server.Server --database.0 "file:target/dev/home/work/db/metricsdb" \
    --dbname.0 metricsdb --port 9101 --silent true > target/dev/metricsdb.log 2>&1 &
db=$!
trap 'kill $db' EXIT
java --add-opens java.base/sun.nio.ch=ALL-UNNAMED -cp "target/classes:$classpath" -DprojectDir="$root/target/dev/project" \
    -Dcom.gs.home="$root/target/dev/home" -Dcom.gs.manager.servers=localhost -Dcom.gs.manager.rest.port=8091 \
    -Dcom.gs.grid.description="${GRID_DESCRIPTION:-$root/stubs/grid.json}" "$@" com.mileren.newwebui.MyMain
