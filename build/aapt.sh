#!/usr/bin/env bash
# Unpacks each AAR that Maven copied, puts its classes.jar into target/classes, then has Debian's
# aapt build R for the app and every AAR package, and the resource apk that Robolectric reads.
set -euo pipefail
target=$(realpath "$1")
res=(-S src/main/res)
packages=belsavo.belsavo:com.belsavo
mkdir -p "$target/classes" "$target/generated-sources/r"
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "$file")
  (cd "$target/classes" && jar xf "$aar/classes.jar")
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)
  packages+=":$package"
done
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
