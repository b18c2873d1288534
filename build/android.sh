#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
#  - the AARs' classes go into the output folder (test-only AARs into the test output folder),
#  - Debian's aapt makes R for the app and for each library package, and the compiled resources
#    that Robolectric's binary resource mode reads,
#  - com/android/tools/test_config.properties tells Robolectric where they are.
set -euo pipefail
root=$(pwd)
target=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
aars=$target/aar
work=$target/android
rm -rf "$work" && mkdir -p "$work/res" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

pkgs=()
resdirs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/res/$name
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true)
  out=$target/classes
  case "$name" in monitor-*|espresso-*) out=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt (10.0.0) reads neither <id name="x"/> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    resdirs+=(-S "$dir/res")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
# Robolectric's binary resource mode reads assets from the compiled resources: they hold the app's
# assets and the tests' own (src/test/assets).
rm -rf "$target/test-assets" && mkdir -p "$target/test-assets"
for a in src/main/assets src/test/assets; do if [ -d "$a" ]; then cp -r "$a/." "$target/test-assets/"; fi; done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A "$target/test-assets" -I "$fw" \
  --custom-package tv.evvodex.app --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$target/test-assets
android_custom_package=tv.evvodex.app
EOF
