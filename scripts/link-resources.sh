#!/usr/bin/env bash
# Unpacks the AARs that pom.xml copies to target/aar and links the app's resources with theirs
# through Debian's aapt: writes R.java for the app and every library package and
# target/resources.ap_, which Robolectric reads. Each AAR's classes.jar is unpacked into
# target/classes, so that the libraries are on the compile and test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target/generated-sources/r target/classes
res=(-S src/main/res)
packages=()
for file in target/aar/*.aar; do
    aar=target/aar/$(basename "$file" .aar)
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d target/classes
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
    -J target/generated-sources/r -F target/resources.ap_
