#!/usr/bin/env bash
# Starts the launcher on the stand-ins, after the build: in the run folder that holds the service
# jars, with the Windows stand-ins (stubs/bin) first on PATH, LOCALAPPDATA (run folder's
# localappdata unless it is set) and the native stand-in on java.library.path.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top/target/run"
export PATH="$top/stubs/bin:$PATH"
export LOCALAPPDATA=${LOCALAPPDATA:-$PWD/localappdata}
mkdir -p "$LOCALAPPDATA"
exec java -Djava.library.path="$PWD" -cp "host:$top/target/endecloud-server-launcher.jar" WindowsHost "$@"
