#!/bin/sh
# Run by exec-maven-plugin in generate-sources. $1 = ${project.build.directory} (absolute).
# maven-dependency-plugin copied the AARs to $1/aar/main (compile) and $1/aar/test (test-only).
set -e
T="$1"; APP_PKG=com.socialelite.app; EXTRA=com.library.socialaccounts
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=""
for a in "$T"/aar/*/*.aar; do
  [ -f "$a" ] || continue; d="${a%.aar}"; rm -rf "$d"; unzip -qo "$a" -d "$d"
  out="$T/classes"; case "$a" in "$T/aar/test/"*) out="$T/test-classes";; esac
  # AAR classes.jar (+ libs/*.jar) unpacked into the class output dir => on compile + test class path
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$out" = "$T/classes" ] || continue
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  # generate an R class for every library package whose classes reference <pkg>/R$...
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -aq "$(echo "$pkg" | tr . /)/R\\$"; then
    EXTRA="$EXTRA:$pkg"
  fi
done
echo "aapt extra packages: $EXTRA"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I "$FW" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
P
