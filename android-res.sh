#!/bin/sh
# Run by Maven in generate-sources, after dependency:copy-dependencies has put every AAR in
# <build dir>/aar/<scope>/. Unpacks them, puts their classes on the class path, compiles the
# resources with Debian's aapt (R.java for the app and for every library package that has
# resources) and tells Robolectric where the compiled resources and the manifest are.
set -e
cd "$(dirname "$0")"
T=${1:-$PWD/target}
pkg() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
RES="-S src/main/res" EXTRA=""
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for a in "$T"/aar/*/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  if [ "${a#$T/aar/test/}" != "$a" ]; then
    (cd "$T/test-classes" && jar xf "$d/classes.jar")    # test-scope AARs (androidx.test monitor)
  else
    (cd "$T/classes" && jar xf "$d/classes.jar")
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    if [ -s "$d/R.txt" ]; then EXTRA="$EXTRA:$(pkg "$d/AndroidManifest.xml")"; fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${EXTRA#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$(pkg src/main/AndroidManifest.xml)" \
  > "$T/test-classes/com/android/tools/test_config.properties"
