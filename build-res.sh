#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar, puts its classes.jar on the class path
# (target/classes) and has Debian's aapt make R for the app and each AAR package, and the resource
# package with the assets that Robolectric's binary resource mode reads (target/resources.ap_).
set -euo pipefail
T=target
S=() P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$a")")
    [ -f "$d/classes.jar" ] && (mkdir -p $T/classes && cd $T/classes && jar xf "../../$d/classes.jar")
  fi
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
