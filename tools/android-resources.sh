#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks each AAR (classes onto the class path,
# res/ and assets/ for aapt), then compiles the resources with Debian's aapt into R classes
# and a resource apk, and writes Robolectric's test_config.properties.
# Arguments: project dir, framework-res.apk, R source dir, resource apk.
set -e
base=$1 framework=$2 rdir=$3 apk=$4
rm -rf aars-x assets "$rdir"; mkdir -p aars-x assets classes test-classes "$rdir"
res=(); pkgs='org.appspot.apprtc:com.fpang:com.allavan.offerwall'
for a in aars/*.aar; do
  n=$(basename "$a" .aar); d=aars-x/$n; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*'; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." assets/
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
for a in test-aars/*.aar; do
  n=$(basename "$a" .aar); d=aars-x/$n; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -A assets -I "$framework" --extra-packages "$pkgs" -J "$rdir" -F "$apk"
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.miniram.friendlay\n' \
  "$base/src/main/AndroidManifest.xml" "$apk" > test-classes/com/android/tools/test_config.properties
