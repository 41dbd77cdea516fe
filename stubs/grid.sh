#!/usr/bin/env bash
# Stand-in for the remote grid (the SauceLabs hub that browser REMOTE reaches): Debian's chromedriver
# serving /wd/hub on 127.0.0.1, run as the unprivileged user nobody (Chrome refuses to run as root
# without --no-sandbox, and REMOTE passes no Chrome options), its browser on an Xvfb display.
# Needs the packages chromium, chromium-driver and xvfb.
# Start: bash stubs/grid.sh [port] [display]   (default 4444 and :99), then
#        goBqa_remoteHubUrl=http://127.0.0.1:4444/wd/hub, goBqa_RemoteActive=true, goBqa_browser=chrome
set -eu
port=${1:-4444}
display=${2:-:99}
home=$(mktemp -d)
chown nobody "$home"
Xvfb "$display" -screen 0 1366x768x24 -nolisten tcp &
trap 'kill $! 2>/dev/null; rm -rf "$home"' EXIT
DISPLAY=$display HOME=$home setpriv --reuid=nobody --regid=nogroup --clear-groups \
  chromedriver --port="$port" --url-base=/wd/hub
