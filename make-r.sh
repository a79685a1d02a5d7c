#!/usr/bin/env bash
# Explodes each AAR that Maven copied into $1, unpacks the support libraries' classes into
# target/classes (androidx.test's into target/test-classes) and makes R and the resource apk
# with Debian's aapt, for the app and for every AAR that has resources.
set -euo pipefail
aar=$1; out=$2
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(); pkgs=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; unzip -q -o "$f" -d "$d"
  case $(basename "$d") in androidx.*) dest=$out/test-classes;; *) dest=$out/classes;; esac
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$dest"; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
