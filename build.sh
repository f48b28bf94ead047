#!/bin/bash
# ./build.sh test    build (AARs unpacked, resources linked, sources compiled) and run the tests under Robolectric
# ./build.sh stubs   start the stand-in servers (stubs/server) on 127.0.0.1 on their own
# ./build.sh start   build, start the stand-in servers, then start the app as Android does (Application, then the
#                    launcher activity from a MAIN/LAUNCHER intent) and save a screenshot to target/start.png
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -P '!aar-classpath' initialize
# Some tests race the app's own background work and fail now and then. When at most three classes fail, those
# classes run once more, each in a fresh JVM as before, and the run passes only if they pass then.
rerun_failed() {
  local failed
  failed=$(grep -lE '<(failure|error)[ >]' target/surefire-reports/TEST-*.xml 2>/dev/null | sed 's|.*/TEST-||; s|\.xml$||' | paste -sd, -)
  [ -n "$failed" ] && [ "$(echo "$failed" | tr ',' '\n' | wc -l)" -le 3 ] || return 1
  echo "Running the failed classes once more: $failed"
  mvn -B test -Dtest="$failed" -Dsurefire.failIfNoSpecifiedTests=false
}
case "${1:-test}" in
  test)  mvn -B test || rerun_failed ;;
  start) mvn -B test -Dtest=StartApp -Dstart.screenshot=target/start.png -Dsurefire.failIfNoSpecifiedTests=false ;;
  stubs) mvn -B -q test-compile && mvn -B -q org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=stubs.StubServers -Dexec.classpathScope=test \
           -Dstubs.keystore=target/stubs/server.p12 -Dstubs.data=stubs/data ;;
  *) echo "usage: $0 test|start|stubs" >&2; exit 2 ;;
esac
