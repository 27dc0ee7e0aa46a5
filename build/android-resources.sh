#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of every AAR into target/classes and
# compiles the resources with Debian's aapt into R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/assets"
res=() pkgs=com.teldefen.mdimobilelib:com.teldefen.mdinativeshelllib
for f in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    # Debian's aapt knows neither <id name=".."/> nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/android:lStar/android_lStar/g' {} +
    res+=(-S "$d/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# the app attr that stands for android:lStar in the patched AARs
mkdir -p "$t/aar/lstar/res/values"
echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$t/aar/lstar/res/values/values.xml"
res+=(-S "$t/aar/lstar/res")
cp -r src/main/assets/. "$t/assets/"
# Cordova's own Android bridge, from its npm package, injected by MdiWebViewController
if [ ! -f "$t/cordova-android/package/templates/project/assets/www/cordova.js" ]; then
  mkdir -p "$t/cordova-android"
  (cd "$t/cordova-android" && npm pack -q cordova-android@10.1.1 >/dev/null && tar xzf cordova-android-10.1.1.tgz)
fi
cp "$t/cordova-android/package/templates/project/assets/www/cordova.js" "$t/assets/cordova.android.js"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$pkgs"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dravotec.prlottery
PROPS
