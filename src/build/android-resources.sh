#!/usr/bin/env bash
# Android part of the build. Maven puts no AAR on a class path: this unpacks each AAR's classes
# into the build's classes and its resources beside it; then aapt makes R for the app, the payment
# library and the support libraries, and packs the resources that Robolectric reads.
# Arguments: the folder of the copied AARs, Android's framework-res.apk, the build folder.
set -euo pipefail
aars=$1 framework=$2 target=$3
base=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar" classes.jar res)
  (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
done
aapt package -f -m --auto-add-overlay \
  --extra-packages com.wellelia.paymentlibrary:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  -S "$aars/com.android.support.appcompat-v7/res" -S "$aars/com.android.support.support-compat/res" \
  -S "$aars/com.android.support.coordinatorlayout/res" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
