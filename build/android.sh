#!/usr/bin/env bash
# Android part of the Maven build (no Android SDK): unpacks the AAR dependencies that
# maven-dependency-plugin copied, puts their classes on the class path and runs Debian's aapt
# over the app's resources and theirs, making the R classes and the resource APK Robolectric loads.
set -euo pipefail
base="$1"; target="$2"
aars="$target/aars"; work="$aars/unpacked"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
extra="com.zendevan:com.galdetix.epermission:com.jaltetor.upgradecore:com.smart.library:com.valnelix.downloads"
res_args=()

unpack() { # $1 aar, $2 classes folder
  local name dir; name="$(basename "$1" .aar)"; dir="$work/$name"
  # unpacked again whenever this script or jetify.py changed since
  if [ ! "$dir/.done" -nt "$base/build/android.sh" ] || [ ! "$dir/.done" -nt "$base/build/jetify.py" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
    # aapt (v1) does not take two aapt2-only forms found in AAR values
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:[^"]+")#<attr \1#g' {} +
    fi
    # an AAR built against the old support library is pointed at AndroidX, as Gradle's Jetifier does
    [ -f "$dir/classes.jar" ] && python3 "$base/build/jetify.py" "$dir/classes.jar"
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      local pkg; pkg="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
      case ":$extra:" in *":$pkg:"*) ;; *) extra="$extra:$pkg" ;; esac
    fi
  fi
  return 0
}

for aar in "$aars"/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$aars"/test/*.aar; do
  [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --custom-package com.landefen.app --extra-packages "$extra"
