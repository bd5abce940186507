#!/usr/bin/env bash
# One build at a time in target/: a build started beside a running one (two starts side by side)
# waits here until the other has compiled its classes (pom.xml removes the mark after
# test-compile) or its Maven has ended, so that neither rewrites the files the other is reading.
set -euo pipefail
mark=$1/build.lock
mkdir -p "$1"
until mkdir "$mark" 2>/dev/null; do
    owner=$(cat "$mark/pid" 2>/dev/null || true)
    if [ -n "$owner" ] && ! kill -0 "$owner" 2>/dev/null; then rm -rf "$mark"; continue; fi
    sleep 1
done
echo "$PPID" > "$mark/pid"
