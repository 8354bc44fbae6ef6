#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt (v1) for Robolectric: $1/aapt/app.apk, the R classes of the
# app and of each library (compiled into $1/classes), and Robolectric's test_config.properties.
# Needs: apt-get install aapt android-framework-res (.ci/run installs them).
set -euo pipefail
target=$(cd "$1" && pwd)
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/.." && pwd)
aars=$root/build/android-libs/target/aar
out=$target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools"

# Library resources, rewritten for aapt v1 once per set of AARs.
stamp=$( (ls "$aars"; cat "$here/aar-res.py") | md5sum | cut -c1-12)
if [ ! -f "$out/libres/.$stamp" ]; then
  rm -rf "$out/libres"; mkdir -p "$out/libres"
  python3 "$here/aar-res.py" sanitize "$aars" "$out/libres" > "$out/libs.txt"
  touch "$out/libres/.$stamp"
fi

# android:lStar (API 31) is declared by androidx.core but unknown to framework-res of API 29.
if [ ! -f "$out/overlay/android-extra.apk" ]; then
  mkdir -p "$out/overlay/res/values"
  cat > "$out/overlay/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat > "$out/overlay/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$out/overlay/AndroidManifest.xml" -S "$out/overlay/res" -I "$framework" \
    -F "$out/overlay/android-extra.apk" 2>&1 | grep -v 'ResourceType' || true
fi

# The app's resources first, then material's and appcompat's, then the rest: the first one found wins.
libdirs=()
for n in $(awk '{print $1}' "$out/libs.txt" | sort | awk '/material.material/{print 0, $0; next} /appcompat/{print 1, $0; next} {print 2, $0}' | sort -s -k1,1n | awk '{print $2}'); do
  libdirs+=(-S "$out/libres/$n")
done
rm -rf "$out/gen" "$out/app.apk"; mkdir -p "$out/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -S "$root/stubs/firebase/res" "${libdirs[@]}" \
  -I "$framework" -I "$out/overlay/android-extra.apk" \
  -J "$out/gen" --output-text-symbols "$out" -F "$out/app.apk" 2>&1 | grep -v 'ResourceType\|^W/' || true
[ -f "$out/app.apk" ] || { echo "aapt failed" >&2; exit 1; }

# R classes: the app's from aapt, each library's from its own R.txt with the app's ids.
python3 "$here/aar-res.py" rjava "$aars" "$out/R.txt" "$out/gen"
rm -rf "$out/rclasses"; mkdir -p "$out/rclasses"
find "$out/gen" -name R.java > "$out/rsources.txt"
javac -nowarn -d "$out/rclasses" @"$out/rsources.txt"
cp -r "$out/rclasses/." "$target/classes/"

mkdir -p "$out/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=no.qualebex.collectorpro
PROPS
