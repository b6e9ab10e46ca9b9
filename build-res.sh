#!/bin/bash
# Unzips each aar's classes into target/(test-)classes, runs aapt for R.java and resources.ap_,
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$B/generated-sources/r"
mkdir -p "$B/generated-sources/r" "$B/classes" "$B/test-classes/com/android/tools"
unpack() { d=${1%.aar}; rm -rf "$d"; unzip -qo "$1" -d "$d"; unzip -qo "$d/classes.jar" -d "$2"; }
args=(-S src/main/res)
pkgs=com.gallefen.safare
for aar in "$B"/aar/*.aar; do
  unpack "$aar" "$B/classes"
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
for aar in "$B"/test-aar/*.aar; do unpack "$aar" "$B/test-classes"; done
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -I "$FRAMEWORK" \
  -J "$B/generated-sources/r" --extra-packages "$pkgs" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.gallefen.safare.net
PROPS
