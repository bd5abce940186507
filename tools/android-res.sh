#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths and
# makes R and the resource apk with Debian's aapt (app resources first, so they win).
set -euo pipefail
base=$1 target=$2 android_jar=$3
aar=$target/aar
unpack() { # $1 = folder of .aar files, $2 = where their classes go
    [ -d "$aar/$1-files" ] || return 0
    mkdir -p "$aar/$1" "$2"
    for f in "$aar/$1-files"/*.aar; do
        [ -e "$f" ] || continue
        d=$aar/$1/$(basename "$f" .aar)
        if [ ! -f "$d.done" ] || [ ! -d "$2/META-INF" ]; then
            unzip -qo "$f" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
            done
            touch "$d.done"
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=() pkgs=()
for d in "$aar"/main/*/; do
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
# aapt writes to a new folder; only what changed replaces the old files, so that a build with
# nothing changed compiles nothing (a second run beside the first doesn't rewrite its classes).
new=$target/aapt/new.$$
rm -rf "$new"; mkdir -p "$new/r" "$target/aapt/r"
app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" \
    -I "$android_jar" ${extra:+--extra-packages "$extra"} \
    -J "$new/r" -F "$new/resources.ap_"
(cd "$new" && find . -type f) | while read -r f; do
    if ! cmp -s "$new/$f" "$target/aapt/$f"; then mkdir -p "$(dirname "$target/aapt/$f")"; mv "$new/$f" "$target/aapt/$f"; fi
done
rm -rf "$new"
