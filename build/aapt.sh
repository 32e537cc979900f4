#!/usr/bin/env bash
# Unpacks the .aar dependencies that maven-dependency-plugin copied to <target>/aars, puts their classes
# on the class paths (compile scope: target/classes, test scope: target/test-classes) and builds R and
# the resource apk with Debian's aapt. Called by the pom (generate-sources); arguments: target dir, framework-res.apk.
set -euo pipefail
target=$1 framework=$2
res=() packages=()
for scope in compile test; do
    classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
        done
        if [ $scope = compile ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${assets[@]}" -S src/main/res "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" --extra-packages "$extra"
# The app's own Manifest.java (src/main/java) is the one compiled: drop the ones aapt writes.
find "$target/generated-sources/r" -name Manifest.java -delete
