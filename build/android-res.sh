#!/usr/bin/env bash
# Turns the AARs Maven resolved into something javac/kotlinc/Robolectric can use,
# and compiles Android resources with Debian's aapt (v1).
#
# Usage: android-res.sh <project.basedir> <project.build.directory> <app package> <server url>
# Inputs (written by maven-dependency-plugin:build-classpath, Maven's resolution order):
#   <build>/android/aars-main.txt   ':'-separated AAR paths, compile+runtime scope
#   <build>/android/aars-test.txt   ':'-separated AAR paths, test scope only
# Outputs:
#   <build>/classes/...                       classes.jar + libs/*.jar of main AARs
#   <build>/test-classes/...                  classes.jar + libs/*.jar of test AARs
#   <build>/generated-sources/r/**/R.java     R for the app and each library package
#   <build>/android/resources.apk             binary resources (resources.arsc + res/ + assets/ + manifest)
#   <build>/test-classes/com/android/tools/test_config.properties   for Robolectric
#   <build>/generated-sources/r/<app package>/BuildConfig.java       PLATFORM and SERVER_URL (the server setting)
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$2
mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)
APP_PACKAGE=$3
SERVER_URL=$4
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

W=$OUT/android
GEN=$OUT/generated-sources/r
rm -rf "$W/aar" "$W/res" "$W/stub" "$GEN"
mkdir -p "$W/aar" "$W/res" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# (build-classpath writes no trailing newline: add one so `read` sees the last entry)
aar_list() { if [ -s "$1" ]; then { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; fi; }

# 1. Explode each AAR; put classes.jar and libs/*.jar on the class path by unpacking
#    them into target/classes (main) or target/test-classes (test-only AARs).
explode() { # $1 = list file, $2 = classes dir, $3 = prefix
  local aar n d j
  while read -r aar; do
    n=$3$(basename "$aar" .aar)
    d=$W/aar/$n
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    echo "$n"
  done < <(aar_list "$1")
}
MAIN_AARS=$(explode "$W/aars-main.txt" "$OUT/classes" "")
explode "$W/aars-test.txt" "$OUT/test-classes" "test-" >/dev/null

# 2. Collect resource dirs (app first = highest priority, then AARs in Maven's
#    dependency order) and library packages that need an R class.
RES_ARGS=(-S "$BASE/src/main/res")
PACKAGES=()
for n in $MAIN_AARS; do
  d=$W/aar/$n
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$W/res/$n"
    RES_ARGS+=(-S "$W/res/$n")
  fi
  # A library whose R.txt is empty has no R references in its classes.
  if [ -s "$d/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# aapt v1 does not know the aapt2 shorthand <id name="x"/> (lifecycle, savedstate, activity, core).
grep -rlE '<id\s+name=' "$W/res" --include='*.xml' | xargs -r sed -i -E 's#<id\s+name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true

# 3. Debian's framework-res.apk is API 29; androidx.core >= 1.7 declares
#    <attr name="android:lStar"/> (API 31). Provide a one-attribute "android"
#    package with lStar at its real public id (android.R.attr.lStar = 0x01010647)
#    as a second -I, so styleable arrays get the true id.
mkdir -p "$W/stub/res/values"
cat > "$W/stub/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$W/stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
"$AAPT" package -f -x -M "$W/stub/AndroidManifest.xml" -S "$W/stub/res" -F "$W/stub/android-api31-stub.apk"

# 4. Compile resources: R.java for app + every library package, and the resource APK.
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" -I "$W/stub/android-api31-stub.apk" \
  "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$W/resources.apk" 2> >(grep -v -e 'entry index(1607) is beyond type entryCount' -e 'ResTable_typeSpec entry count inconsistent' >&2)

# 5. BuildConfig, as Android's build writes it: the platform and the server the app talks to.
cat > "$GEN/${APP_PACKAGE//.//}/BuildConfig.java" <<JAVA
package $APP_PACKAGE;

public final class BuildConfig {
  public static final String PLATFORM = "ANDROID_FIRETV";
  public static final String SERVER_URL = "$SERVER_URL";
}
JAVA

# 6. Tell Robolectric where the binary resources and manifest are.
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$W/resources.apk
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res.sh: $(echo $MAIN_AARS | wc -w) main AARs, R for ${#PACKAGES[@]} library packages, $(du -h "$W/resources.apk" | cut -f1) resources.apk"
