#!/usr/bin/env bash
# Unpacks every AAR in $1/aars: classes.jar and libs/*.jar into $1/classes (this module's jar),
# res/, AndroidManifest.xml and R.txt into $1/aar/<group.artifact>/ for the app's aapt step.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/aar/$name"
  [ -f "$out/.done" ] && [ "$out/.done" -nt "$aar" ] && continue
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" -d "$out" -x 'jni/*' 'lint.jar' 'proguard.txt' 'annotations.zip' 'public.txt' 'aidl/*'
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
  done
  rm -rf "$out"/classes.jar "$out"/libs
  touch "$out/.done"
done
