#!/usr/bin/env bash
# Android part of the Maven build (called by the antrun step in generate-sources).
# Unpacks the .aar libraries that dependency:copy-dependencies put in target/aars: their classes go into
# target/classes, their res/ and manifest packages go to aapt, which writes R for the app and for each library
# into target/generated-sources/r and the resources apk target/resources.ap_ in one call.
# androidx.test:monitor (target/test-aars) only gives its classes, as target/test-libs/monitor.jar.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r target/test-libs
res=()
pkgs=()
for aar in target/aars/*.aar; do
    d=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        # androidx.* repeat the support library's resources in a form that aapt rejects: their R comes from the
        # support library's resources of the same names
        case "$(basename "$aar")" in androidx.*) ;; *) res+=(-S "$d/res") ;; esac
    fi
done
for aar in target/test-aars/*.aar; do
    unzip -qo -p "$aar" classes.jar > target/test-libs/$(basename "$aar" .aar).jar
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
