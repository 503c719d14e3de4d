#!/bin/bash
# Puts the AARs' classes on the class paths and compiles the app's resources with theirs (Debian's aapt):
# R classes for the app and each library package, and the resource apk that Robolectric loads.
# Called by the pom in generate-sources: aapt.sh <target folder> <framework-res.apk>
set -e
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/tmp" "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$base/src/main/assets"
res_args=()
packages=()
for kind in main test; do
    classes="$target/classes"
    [ "$kind" = test ] && classes="$target/test-classes"
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
