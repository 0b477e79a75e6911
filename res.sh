#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar
# (classes into target/classes, test ones into target/test-classes), links the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_, makes the libraries' R classes and tells
# Robolectric where all of it lies. The committed ru/welsator/app/R.java stays as it is.
set -eu
t=$PWD/target; gen=$t/generated-sources/r
rm -rf "$t/lib" "$gen"; mkdir -p "$t/lib" "$gen" "$t/classes" "$t/assets" "$t/test-classes/com/android/tools"
S=(); P=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  d=$t/lib/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  case $aar in */main/*) out=$t/classes ;; *) out=$t/test-classes ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  [ "$out" = "$t/classes" ] && [ -d "$d/res" ] || continue
  # aapt v1 knows neither <id name=…/> nor android:lStar, nor core-splashscreen's values-v31.
  case $d in */core-splashscreen-*) rm -rf "$d/res/values-v31" ;; esac
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
rm "$gen/ru/welsator/app/R.java"
printf '%s\n' "android_resource_apk=$t/resources.ap_" "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_merged_assets=$t/assets" "android_custom_package=ru.welsator.app" \
  > "$t/test-classes/com/android/tools/test_config.properties"
