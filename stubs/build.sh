#!/usr/bin/env bash
# Builds the stand-ins of stubs/ into the run folder that the launcher is started from:
# the native data-manager library, the two service jars and the Windows host class.
# Usage: build.sh JAVA_HOME RUN_DIR (the pom passes both, after the launcher's classes are compiled)
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
run=$2
work=target/stubs
rm -rf "$work"
mkdir -p "$run" "$work/service/BOOT-INF/classes/META-INF"

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$run/libedcldtm-x64.so" stubs/native/edcldtm.c

"$java_home/bin/javac" --release 17 -d "$work/service" stubs/service/StandInService.java
echo "build.version=1.0.0" > "$work/service/BOOT-INF/classes/META-INF/build-info.properties"
"$java_home/bin/jar" --create --file "$run/cipherlab-endecloud-1.0.0.jar" --main-class StandInService -C "$work/service" .
"$java_home/bin/jar" --create --file "$run/cipherlab-endecloud-file-1.0.0.jar" --main-class StandInService -C "$work/service" StandInService.class

"$java_home/bin/javac" --release 17 -cp target/classes -d "$run/host" stubs/host/WindowsHost.java
