#!/usr/bin/env bash
# Unpacks the aars that maven-dependency-plugin copied to target/aars, puts their classes on the
# classpath (target/classes), writes R for the app, the SDK packages and each aar with Debian's
# aapt, and tells Robolectric where the compiled resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=()
pkgs=co.mellevel.lib.vpnsdk:co.mellevel.lib.vip:co.mellevel.lib.ad:co.mellevel.lib.rate
for aar in "$target"/aars/*.aar; do
    aar_dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$aar_dir" && mkdir -p "$aar_dir"
    (cd "$aar_dir" && jar xf "$aar")
    if [ -f "$aar_dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$aar_dir/classes.jar"); fi
    if [ -d "$aar_dir/res" ]; then res+=(-S "$aar_dir/res"); fi
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar_dir/AndroidManifest.xml" | head -1)
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$pkgs"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.velvovia.vpn
PROPS
