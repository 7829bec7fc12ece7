#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, and runs Debian's aapt on the app's resources
# with theirs. Called by pom.xml before compile.
set -eu
cd "$(dirname "$0")"
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
pkgs=() res=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  out=$T/classes; case $n in *androidx.test*) out=$T/test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -S src/main/res "${res[@]}" -A src/main/assets -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/tikkio.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/tikkio.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.kb.tikkio
P
