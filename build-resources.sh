#!/usr/bin/env bash
# Build step (run by Maven): Debian's aapt links the app's, Capacitor's ($1) and the AARs' resources into
# target/resources.apk with the merged assets and writes R for Capacitor and the AARs (not for the app,
# whose R.java is its own); the AARs' classes go on the class paths.
set -e
cap=$1 t=target
rm -rf $t/res $t/gen $t/assets
mkdir -p $t/res $t/gen $t/assets $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/res/$(basename $aar .aar) out=$t/classes
  unzip -qo $aar -d $d
  case $aar in */monitor-*|*/espresso-*) out=$t/test-classes;; esac
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
  [ -d $d/res ] || continue
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S $d/res) pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
cp -r $cap/assets/. src/main/assets/. $t/assets
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/resources.apk -J $t/gen \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${pkgs[*]}")
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
