#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: classes.jar and libs/*.jar of each main AAR into
# aar-classes/main, of each test-only AAR into aar-classes/test, and the res folder, R.txt and
# manifest of every AAR into aar-res/<name>/ for aapt.
# Usage: unpack-aars.sh <target dir>   (reads <target>/aars/main and <target>/aars/all)
set -euo pipefail
target=$1
rm -rf "$target/aar-classes" "$target/aar-res"
mkdir -p "$target/aar-classes/main" "$target/aar-classes/test" "$target/aar-res"
unpack_classes() { # aar, classes dir
    local tmp; tmp=$(mktemp -d)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2"; fi
    done
    rm -rf "$tmp"
}
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -f "$target/aars/main/$name.aar" ]; then
        unpack_classes "$aar" "$target/aar-classes/main"
    else
        unpack_classes "$aar" "$target/aar-classes/test"
    fi
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$target/aar-res/$name" 2>/dev/null || true
done
