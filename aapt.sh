#!/bin/bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes, then make every R
# (the app's and the AARs') with Debian's aapt into target/r and the resource table into target/resources.ap_.
set -e
cd "$(dirname "$0")"
T=target; rm -rf $T/aar $T/r; mkdir -p $T/aar $T/classes $T/r
res=(); pk=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pk+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# the API 29 framework resources that aapt links against lack the foreground service type "microphone" (API 30)
sed 's/"microphone"/"mediaPlayback"/' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pk[*]}")" -J $T/r -F $T/resources.ap_
# ResourcesCompat reads ColorStateListItem_android_lStar: give it the index of ColorStateListItem_lStar
find $T/r -name R.java -exec sed -i -E 's/(int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
