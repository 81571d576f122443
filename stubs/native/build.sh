#!/usr/bin/env bash
# Builds the native stand-ins: each directory stubs/native/NAME/ (C sources, JNI) becomes OUT/libNAME.so.
# Usage: build.sh JAVA_HOME OUT
set -euo pipefail
shopt -s nullglob
java_home="$1"; out="$2"
mkdir -p "$out"
cd "$(dirname "$0")"
for dir in */; do
    name="${dir%/}"
    gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" "$name"/*.c -o "$out/lib$name.so"
done
