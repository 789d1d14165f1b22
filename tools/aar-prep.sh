#!/usr/bin/env bash
# Puts the AndroidX libraries (AARs) to work in a plain Maven build; pom.xml runs it in generate-sources,
# after maven-dependency-plugin has copied the AARs to target/aars/main (compile) and target/aars/all (all).
#  - each AAR's classes.jar and libs/*.jar are unpacked into target/classes (compile) or target/test-classes (test only);
#  - Debian's aapt (v1) builds the resource table target/resources.ap_ from src/main/res and every AAR's res,
#    and the AARs' R classes (not the app's own: src/main/java/.../R.java stays the app's R) are compiled into target/classes;
#  - Robolectric is pointed at the manifest and resource table by target/test-classes/com/android/tools/test_config.properties.
# Needs the Debian packages aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$(cd "${1:-target}" && pwd)
MANIFEST=$ROOT/src/main/AndroidManifest.xml
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "aar-prep: needs aapt and $FW: apt-get install aapt android-framework-res" >&2
  exit 1
fi

# Skip when nothing it reads changed since the last run (mvn clean starts afresh).
STAMP=$T/aar-prep.stamp
if [ -f "$STAMP" ] && [ -d "$T/classes/androidx" ] &&
   grep -qxF "android_merged_manifest=$MANIFEST" "$T/test-classes/com/android/tools/test_config.properties" 2>/dev/null &&
   [ -z "$(find pom.xml tools "$MANIFEST" src/main/res "$T/aars" -newer "$STAMP" | head -1)" ]; then
  echo "aar-prep: up to date"
  exit 0
fi

# unzip when there, else the JDK's jar tool
extract() { # zip dest [entries...]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    unzip -qo "$zip" "$@" -d "$dest" || [ $? -eq 11 ]   # 11: a pattern matched nothing
  else
    (cd "$dest" && jar xf "$zip" "$@")
  fi
}

W=$T/aar-work
rm -rf "$W"
mkdir -p "$W/gen" "$T/classes" "$T/test-classes"
RES_ARGS=()
PKGS=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  d=$W/aar/$name
  extract "$aar" "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && extract "$jar" "$out"
  done
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[^>]*\/>/d' \
      -e 's/ android:lStar="[^"]*"//g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S src/main/res "${RES_ARGS[@]}" \
  -I "$FW" -J "$W/gen" --extra-packages "$EXTRA" -F "$T/resources.ap_"

rm -f "$W/gen/${APP_PKG//.//}/R.java"
find "$W/gen" -name R.java > "$W/r-sources"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" "@$W/r-sources"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
touch "$STAMP"
echo "aar-prep: $(ls "$T"/aars/all/*.aar | wc -l) AARs, R classes for $(wc -l < "$W/r-sources") packages, $T/resources.ap_"
