#!/usr/bin/env bash
# Maven copies the androidx AARs to target/aar (their POMs don't resolve under Maven); this puts
# their classes on the class path and compiles the app's and their resources with Debian's aapt into
# target/resources.ap_ (read by Robolectric), with the libraries' R classes in target/r.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-res r assets && mkdir -p aar-res r assets/vendor classes test-classes
for scope in main test; do
  out=classes; [ $scope = test ] && out=test-classes
  for f in aar/$scope/*; do
    if [[ $f == *.jar ]]; then unzip -qo "$f" -d $out; continue; fi
    d=aar-res/$scope-$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
  done
done
res=() packages=()
for d in aar-res/main-*; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
  sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$d"/res/values*/*.xml
  res+=(-S "$d/res")
done
cp -r ../src/main/assets/. assets/
unzip -qjo aar/web/leaflet-*.jar '*/dist/leaflet.css' '*/dist/leaflet.js' -d assets/vendor
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A assets -J r -F resources.ap_ \
  --custom-package com.fenlarel.byeolil.mobile --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps the first commit's R.java, whose ids res/values/public.xml pins.
rm r/com/fenlarel/byeolil/mobile/R.java
