#!/bin/sh
# Unpacks each AAR that Maven listed in target/aars.txt (classes into target/classes) and runs Debian's aapt
# once to make R for the app and for each library package, and the resource file that Robolectric reads.
set -e
cd "$(dirname "$0")"
rm -rf target/aars target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
res="" packages="" n=0
for aar in $(tr ':' ' ' < target/aars.txt); do
    n=$((n + 1)); dir=target/aars/$n
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --no-crunch --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    --extra-packages "${packages#:}" -J target/generated-sources/r -F target/resources.ap_
