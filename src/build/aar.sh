#!/bin/sh
# Run by exec-maven-plugin in generate-sources, cwd = project base dir.
#   $1 = ${project.build.directory} (absolute)   $2 = ${java.home} (for its bin/jar)
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}
# 2. extracts each classes.jar into target/classes (main) / target/test-classes (test)
# 3. runs Debian's aapt over src/main/res + each AAR's res/ -> R.java for the app and
#    for every library package that has resources, plus target/resources.ap_
# 4. writes com/android/tools/test_config.properties so Robolectric loads that apk
set -eu
T=$1
JAR=$2/bin/jar
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] ||
  { echo "need Debian packages: apt-get install aapt android-framework-res" >&2; exit 1; }

PKGS=""
set --   # "$@" collects "-S <aar>/res" for aapt
for scope in main test; do
  if [ "$scope" = main ]; then out="$T/classes"; else out="$T/test-classes"; fi
  mkdir -p "$out"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar")
    (cd "$out" && "$JAR" xf "$d/classes.jar" && rm -f META-INF/MANIFEST.MF)
    if [ "$scope" = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      set -- "$@" -S "$d/res"
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay ${PKGS:+--extra-packages "${PKGS#:}"} \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
