#!/bin/bash
# Unpacks the support-library aars into the class folders and makes R and the resource apk with
# Debian's aapt, then tells Robolectric where they are (test_config.properties).
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S="-S src/main/res"; X=""
for a in $T/aar/main/*.aar; do
  n=$(basename $a .aar); d=$T/aar/x/$n; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    S="$S -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); X="$X:$p"
  fi
done
for a in $T/aar/test/*.aar; do
  n=$(basename $a .aar); d=$T/aar/x/$n; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay ${X:+--extra-packages ${X#:}} -J $T/generated-sources/r -M src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.brasafen.adaehisongs > $T/test-classes/com/android/tools/test_config.properties
