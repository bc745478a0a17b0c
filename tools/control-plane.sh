#!/usr/bin/env bash
# Starts the control-plane stand-in (stubs/controlplane) alone on 127.0.0.1, port 8787 (the one
# privavio.api.base.url names) or the port given; Ctrl-C stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile
mvn -q -B exec:java -Dexec.mainClass=controlplane.ControlPlaneServer -Dexec.classpathScope=test -Dexec.args="${1:-8787}"
