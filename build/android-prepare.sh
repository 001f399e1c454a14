#!/usr/bin/env bash
# Unpacks the AAR dependencies into target/classes, merges their assets with the app's, links the
# resources with aapt (one resource table for the app, its libraries and the AARs) and points
# Robolectric at it.
set -euo pipefail
target=$1
base=$(pwd)
classes=$target/classes
gen=$target/generated-sources/r
assets=$target/assets
rm -rf "$assets"
mkdir -p "$classes" "$gen" "$target/aar" "$assets"

res_args=(-S src/main/res)
packages=com.lansatro.commons:com.lansatro.fingerpaint:com.snackbar
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages=$packages:$pkg
done

# The app's assets merged over the AARs' ones (as an Android build packs them).
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets"
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.evrivel.animation.hero.maker
PROPS
