#!/usr/bin/env bash
# The build's resource step, run by the pom: unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class paths, has Debian's aapt make R and the resource package
# from src/main/res and theirs, and writes the config through which Robolectric finds them.
# Arguments: the target folder and the framework-res.apk to link against.
set -e
t=$1
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in "$t/aar/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d=$t/aar/$kind/$(basename "$a" .aar)
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    [ $kind = test ] && continue
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
    if [ -d "$d/res" ]; then
      # aapt v1 reads no <id name=...>, the short form that aapt2 writes
      sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml 2>/dev/null || true
      res+=(-S "$d/res")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I "$2" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/app.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=emr.flashlight\n' \
  "$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
