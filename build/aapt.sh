#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}: their classes (and libs) go to
# target/classes and target/test-classes, which are on the class paths. Then it packages src/main/res with the AARs' res into the resource apk that Robolectric reads, and writes
# the R classes of the app and of each library. Run by the build (pom.xml), from the project root.
# $1: the framework-res.apk to link against.
set -euo pipefail
FW="$1"
T=${AAPT_TARGET:-target}
AARS=$T/aar/main
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for a in "$T/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out"
    done
  done
done
GEN=$T/generated-sources/r
CFG=$T/robolectric-config/com/android/tools
rm -rf "$GEN" "$T/build-src" && mkdir -p "$GEN" "$CFG"

# aapt 1 reads no <id name="x"/> tags and no API-31 attributes
find "$AARS" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
rm -rf "$AARS"/androidx.core.core-splashscreen/res/values-v31

RES=(-S src/main/res)
PKGS=com.caldavia.swipingnavdrawer:androidx.lifecycle.process:io.lookback.sdk
for d in "$AARS"/*/; do d=${d%/}
  [ -d "$d/res" ] || continue
  RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  PKGS="$PKGS:$p"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets -I "$FW" \
  -F $T/resources.ap_ -J "$GEN" --extra-packages "$PKGS"

cat > "$CFG/test_config.properties" <<P
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=com.caldavia.android
P
