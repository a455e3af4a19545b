#!/usr/bin/env bash
# Build step run by exec-maven-plugin in generate-sources:
#  1. explode the AARs that maven-dependency-plugin copied to target/aar/{main,all}
#  2. put their classes.jar (and libs/*.jar) into target/classes (compile/runtime AARs)
#     or target/test-classes (test-only AARs), since Maven puts no AAR on a class path
#  3. run Debian's aapt over src/main/res + every AAR's res/ -> R.java for the app and
#     every AAR package (--extra-packages) + target/resources.ap_ (binary resources)
#  4. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASEDIR=$1; TARGET=$2; FRAMEWORK_RES=$3; APP_PACKAGE=$4
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "framework res $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

X=$TARGET/aar/exploded
GEN=$TARGET/generated-sources/aapt
STAMP=$TARGET/aar/.aapt-signature
# skip when the AAR set, the app's res, assets, manifest, this script and the pom are unchanged since the last run
SIG=$( { (cd "$TARGET/aar/all" && ls -l --time-style=+ -- *.aar) ; \
         find "$BASEDIR/src/main/res" "$BASEDIR/src/main/AndroidManifest.xml" "$BASEDIR/src/build" "$BASEDIR/pom.xml" \
              $( [ -d "$BASEDIR/src/main/assets" ] && echo "$BASEDIR/src/main/assets" ) -printf '%p %s %T@\n' | sort; \
         echo "$FRAMEWORK_RES $APP_PACKAGE"; } | md5sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$SIG" ] && [ -f "$TARGET/resources.ap_" ] && [ -d "$GEN" ] && \
   [ -f "$TARGET/test-classes/com/android/tools/test_config.properties" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

RES_ARGS=(); AAR_ASSETS=(); PKGS=()
for aar in "$TARGET"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$X/$name; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$TARGET/aar/main/$name.aar" ]; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  [ -f "$TARGET/aar/main/$name.aar" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand: rewrite it to <item type="id" .../>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && AAR_ASSETS+=(-A "$d/assets")
  # an R class is needed for every AAR whose R.txt is not empty (its classes read androidx.x.R fields)
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

INCLUDES=(-I "$FRAMEWORK_RES")
if [[ "$FRAMEWORK_RES" == */framework-res.apk ]]; then
  # Debian's framework is API 29: add a tiny "android" package for the newer public attrs AARs use
  "$AAPT" package -f -x -M "$BASEDIR/src/build/fwplus/AndroidManifest.xml" -S "$BASEDIR/src/build/fwplus/res" -F "$TARGET/aar/fwplus.apk"
  INCLUDES+=(-I "$TARGET/aar/fwplus.apk")
fi
ASSETS=(); [ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | { grep -v -x -F "$APP_PACKAGE" || true; } | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" "${AAR_ASSETS[@]}" \
  "${INCLUDES[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" -F "$TARGET/resources.ap_" 2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' >&2)

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "$SIG" > "$STAMP"
echo "android-res: R.java for $APP_PACKAGE + ${#PKGS[@]} AAR packages, $TARGET/resources.ap_"
