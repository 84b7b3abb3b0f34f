#!/usr/bin/env bash
# Unpacks the AARs that pom.xml copies to <build dir>/aar and links the app's resources with
# theirs through Debian's aapt: writes R.java for the app and every library package and
# <build dir>/resources.ap_, which Robolectric reads. Each AAR's classes.jar is unpacked into
# <build dir>/classes, so that the libraries are on the compile and test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
build=${2:-target}
mkdir -p "$build/generated-sources/r" "$build/classes"
res=(-S src/main/res)
packages=()
for file in "$build"/aar/*.aar; do
    aar=$build/aar/$(basename "$file" .aar)
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$build/classes"
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
    -J "$build/generated-sources/r" -F "$build/resources.ap_"
