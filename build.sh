#!/bin/bash
# ./build.sh test    build (AARs unpacked, resources linked, sources compiled) and run the tests under Robolectric
# ./build.sh stubs   start the stand-in servers (stubs/server) on 127.0.0.1 on their own
# ./build.sh start   build, start the stand-in servers, then start the app as Android does (Application, then the
#                    launcher activity from a MAIN/LAUNCHER intent) and save a screenshot to target/start.png
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -P '!aar-classpath' initialize
case "${1:-test}" in
  test)  mvn -B test ;;
  start) mvn -B test -Dtest=StartApp -Dstart.screenshot=target/start.png -Dsurefire.failIfNoSpecifiedTests=false ;;
  stubs) mvn -B -q test-compile && mvn -B -q org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=stubs.StubServers -Dexec.classpathScope=test \
           -Dstubs.keystore=target/stubs/server.p12 -Dstubs.data=stubs/data ;;
  *) echo "usage: $0 test|start|stubs" >&2; exit 2 ;;
esac
