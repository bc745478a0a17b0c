#!/usr/bin/env bash
# Starts PrivaVio as its users run it, with Robolectric as the host: the control-plane stand-in from
# stubs/ on this machine, the device keystore stand-in, then MainActivity. Prints the texts of the
# first screen and writes target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
