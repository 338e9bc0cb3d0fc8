#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, resources patched
# for Debian's aapt), links src/main/res with them into target/resources.ap_ and writes R for the
# app and every library/imported R package. Test AARs (target/aar-test) go to target/android-test-classes,
# with the test_config.properties that points Robolectric at the linked resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/classes" "$t/aar-x" "$t/android-test-classes/com/android/tools" "$t/generated-sources/r"
unpack() { # aar, classes destination
  local name; name=$(basename "$1" .aar)
  local x=$t/aar-x/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && (cd "$x" && jar xf "$1")
    if [ -d "$x/res" ]; then
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's/(<attr [^>]*name="android:[^"]*")[^>]*format="[^"]*"/\1/g; s/(<attr [^>]*)format="[^"]*"([^>]*name="android:)/\1\2/g' {} +
      find "$x/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      # attributes newer than Debian's framework-res (API 29)
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E '/<attr name="android:lStar"\/>/d; /<item name="android:lStar">/d' {} +
      find "$x/res" -name '*.xml' -path '*/color*/*' -exec sed -i -E 's/ android:lStar="[^"]*"//g' {} +
    fi
  fi
  (cd "$2" && { [ -f "$x/classes.jar" ] && jar xf "$x/classes.jar"; for j in "$x"/libs/*.jar; do [ -f "$j" ] && jar xf "$j"; done; true; })
  rm -rf "$2/META-INF/MANIFEST.MF"
}
res_args=(-S "$base/src/main/res")
pkgs=(com.torlatro.internallibgenerator com.torlatro.sdk.feature.cardreader.ui com.torlatro.sdk.feature.cardreader.payment
  com.torlatro.sdk.feature.cardreader.readers com.torlatro.sdk.feature.cardreader.readers.core com.torlatro.sdk.feature.qrc
  com.torlatro.sdk.feature.qrc.paypal com.torlatro.sdk.feature.tipping.ui)
for a in "$t"/aar/*.aar; do
  unpack "$a" "$t/classes"
  x=$t/aar-x/$(basename "$a" .aar)
  [ -d "$x/res" ] && res_args+=(-S "$x/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
for a in "$t"/aar-test/*.aar; do unpack "$a" "$t/android-test-classes"; done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/android-test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.telnoro.pos
P
