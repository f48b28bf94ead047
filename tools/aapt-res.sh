#!/bin/bash
# Links src/main/res with every unpacked AAR's res (target/aars/*/res) using Debian's aapt (v1):
# R.java for the app package (com.galvevik.vera), the app's other R packages and every library package
# into target/generated-sources/r, and target/res.ap_ for Robolectric. Run from the project's base dir.
set -e
# up to date: nothing in the app's res or manifest is newer than the last link
[ -f target/res.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer target/res.ap_ | head -1)" ] && exit 0
T=$(dirname "$0"); A=target/aars; OUT=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $OUT/fixed-res $OUT/generated-sources/r
[ -s $OUT/framework-attrs.txt ] || aapt dump resources $FW | sed -n 's/.*android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > $OUT/framework-attrs.txt
S=""; P="com.galvevik.vera.grid:com.galvevik.vera.softphone:com.ixlalio.umc.swyx:com.ixlalio.umc.grid:io.summa.image:com.solderia.materiallinkpreview"
for d in $A/*/; do
  d=${d%/}; [ -d $d/res ] || continue; n=$(basename $d)
  [ -d $OUT/fixed-res/$n ] || python3 $T/fix-aar-res.py $d/res $OUT/fixed-res/$n $OUT/framework-attrs.txt
  S="$S -S $OUT/fixed-res/$n"
  P="$P:$(grep -oE 'package="[^"]+"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -J $OUT/generated-sources/r -M src/main/AndroidManifest.xml \
  --custom-package com.galvevik.vera -S src/main/res -A src/main/assets $S --extra-packages $P -I $FW -F $OUT/res.ap_
