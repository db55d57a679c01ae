#!/usr/bin/env bash
# Unpacks the aar dependencies that maven-dependency-plugin copied to target/aar-deps, puts their
# classes in target/classes, and runs aapt once over the app's resources and theirs: R for the app
# and for each library into target/generated-sources/r, and the resource apk target/resources.apk.
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
target=$root/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
resources=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar-deps/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
