#!/usr/bin/env bash
# Android glue for a plain-Maven build (run by exec-maven-plugin at generate-sources).
#
# Input : target/aar-files/main/*.aar, target/aar-files/test/*.aar
#         (copied there by maven-dependency-plugin:copy-dependencies at initialize)
# Output: target/aar/{main,test}/<aar>/          unpacked AARs
#         target/classes/                        classes.jar (+ libs/*.jar) of every main AAR
#         target/test-classes/                   classes.jar of every test-scope AAR (androidx.test:monitor ...)
#         target/generated-sources/aapt/         R.java for the app package and for every AAR package
#         target/android/resources.ap_           compiled resources (resources.arsc + binary XML + manifest)
#         target/generated-test-resources/com/android/tools/test_config.properties  (read by Robolectric)
set -euo pipefail

BASEDIR=${1:?usage: android-res.sh BASEDIR BUILDDIR}
TARGET=${2:?usage: android-res.sh BASEDIR BUILDDIR}
AAPT=aapt
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=${ANDROID_MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: unzip not found (apt-get install unzip)" >&2; exit 1; }

# unzip exits 11 when the -x pattern matched nothing: that is fine here
unzip_classes() { unzip -q -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; }
manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# 1+2: unpack AARs and their classes
for scope in main test; do
  out=$TARGET/classes; [ "$scope" = test ] && out=$TARGET/test-classes
  mkdir -p "$TARGET/aar/$scope" "$out"
  shopt -s nullglob
  for aar in "$TARGET/aar-files/$scope"/*.aar; do
    dir=$TARGET/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip_classes "$jar" "$out"; fi
    done
  done
  shopt -u nullglob
done

# 3: compile resources: app res + res of every main AAR -> R.java (app + library packages) + resources.ap_
app_pkg=$(manifest_package "$MANIFEST")
lib_res=(); pkgs=()
for dir in "$TARGET"/aar/main/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] && pkgs+=("$(manifest_package "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then lib_res+=("$dir/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | { grep -v -x -F -e "$app_pkg" -e '' || true; } | sort -u | paste -sd: -)
gen=$TARGET/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen" "$TARGET/android"
asset_args=(); [ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

# aapt (v1): leftmost -S wins, so app res first, then the libraries
res_args=()
[ -d "$APP_RES" ] && res_args+=(-S "$APP_RES")
for r in "${lib_res[@]}"; do res_args+=(-S "$r"); done
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$gen" \
  ${extra:+--extra-packages "$extra"} \
  -F "$TARGET/android/resources.ap_"

# 4: Robolectric "build system API" properties (4.18.1 reads android_merged_manifest,
#    android_resource_apk and android_custom_package; the other keys are ignored but harmless)
props=$TARGET/generated-test-resources/com/android/tools
mkdir -p "$props"
cat > "$props/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/android/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-res.sh: $(basename "$AAPT"): R.java for $app_pkg + $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library packages, ${#lib_res[@]} library res dirs -> $TARGET/android/resources.ap_"
