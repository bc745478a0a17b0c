#!/usr/bin/env bash
# Android build steps Maven cannot do by itself; run by exec-maven-plugin in generate-sources.
#  1. unzip every AAR copied to $AAR_DIR/files (by maven-dependency-plugin copy-dependencies)
#  2. explode each classes.jar (and libs/*.jar) into target/classes, so the androidx classes are
#     on the compile classpath of kotlinc/javac and on Surefire's test classpath
#  3. aapt (v1, Debian package) links app res + AAR res against framework-res.apk:
#     R.java for the app package and for every AAR package (--extra-packages) and a
#     binary resources apk for Robolectric
#  4. write com/android/tools/test_config.properties (Robolectric's "build system API")
#  5. write BuildConfig.java (the app package) from the Maven property privavio.api.base.url
# Needs: bash, unzip, aapt, /usr/share/android-framework-res/framework-res.apk
#   (apt-get install -y aapt android-framework-res unzip)
set -euo pipefail

: "${PROJECT_DIR:?}" "${BUILD_DIR:?}" "${AAR_DIR:?}" "${R_DIR:?}" "${APP_PACKAGE:?}" "${PRIVAVIO_API_BASE_URL:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-26}
TARGET_SDK=${TARGET_SDK:-35}
MANIFEST=$PROJECT_DIR/src/main/AndroidManifest.xml
APP_RES=$PROJECT_DIR/src/main/res
CLASSES=$BUILD_DIR/classes
RES_APK=$BUILD_DIR/resources.ap_
X=$AAR_DIR/x

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip that tolerates "pattern matched nothing" (exit 11)
unz() { unzip -qq -o "$@" 2>/dev/null || [ $? -eq 11 ]; }

mkdir -p "$X" "$CLASSES" "$R_DIR"

# ---- 1 + 2: unzip AARs, explode classes -------------------------------------------------
for aar in "$AAR_DIR"/files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$X/$name
  stamp=$CLASSES/.aar-$name.stamp
  if [ -f "$stamp" ] && [ "$stamp" -nt "$aar" ]; then continue; fi
  rm -rf "$dir"; mkdir -p "$dir"
  unz "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unz "$jar" -x 'META-INF/MANIFEST.MF' -d "$CLASSES"
  done
  touch "$stamp"
done

# ---- 3: resources -----------------------------------------------------------------------
# AAR res dirs are copied to target/aar/res-fixed and patched there for aapt v1 (see below).
# Order of -S = precedence: app res first, then the AARs.
FIXED=$AAR_DIR/res-fixed
rm -rf "$FIXED"; mkdir -p "$FIXED"
res_args=(-S "$APP_RES")
pkgs=()
for dir in "$X"/*; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$FIXED/$name"
    res_args+=(-S "$FIXED/$name")
  fi
done
# Two patches make the androidx AAR res link with aapt v1 against framework-res.apk (API 29):
#  a) aapt v1 rejects aapt2's <id name="x"/> shorthand ("Found tag id where item is expected")
#     in savedstate/lifecycle/activity values.xml -> rewrite as <item name="x" type="id"/>.
#  b) androidx.core declares <attr name="android:lStar"/> (API 31) in styleable
#     ColorStateListItem ("unable to find attribute android:lStar") -> drop it (and any use of
#     it). Only ColorStateListInflaterCompat reads that styleable, and only below API 31.
find "$FIXED" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e "/<attr name=\"android:(lStar)\"[^>]*\/>/d" \
  -e "/<item name=\"android:(lStar)\"[^<]*<\/item>/d"
find "$FIXED" -name '*.xml' -path '*/color*' -print0 | xargs -0 -r sed -i -E \
  -e "s/ android:lStar=\"[^\"]*\"//g"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$R_DIR"; mkdir -p "$R_DIR"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  --extra-packages "$extra" \
  -J "$R_DIR" \
  -F "$RES_APK"

# ---- 4: Robolectric build-system properties ---------------------------------------------
cfg=$BUILD_DIR/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$cfg")"
cat > "$cfg" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$APP_PACKAGE
EOF

# ---- 5: BuildConfig ---------------------------------------------------------------------
cat > "$R_DIR/${APP_PACKAGE//.//}/BuildConfig.java" <<EOF
package $APP_PACKAGE;

public final class BuildConfig {
  public static final String PRIVAVIO_API_BASE_URL = "$PRIVAVIO_API_BASE_URL";
}
EOF

if [ -n "${VERBOSE:-}" ]; then
  echo "android-prep: $(ls "$AAR_DIR"/files/*.aar | wc -l) AARs, ${#pkgs[@]} R packages, $RES_APK"
fi
