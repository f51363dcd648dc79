#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the support-library AARs, fetches the
# Cordova host (cordova-android from the npm registry) and makes R.java and the resource
# apk with Debian's aapt. Its inputs come from pom.xml as environment variables.
set -euo pipefail

# 1. AARs: classes.jar into the class output, res/ and the package name kept for aapt.
extra_res=()
extra_pkgs=()
mkdir -p "$CLASSES_DIR"
for aar in "$AAR_DIR"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$AAR_DIR/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$CLASSES_DIR"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        extra_res+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && extra_pkgs+=("$pkg")
    fi
done

# 2. The Cordova host: cordova-android's framework/src, compiled with the main sources.
if [ ! -d "$CORDOVA_DIR/package/framework/src" ]; then
    mkdir -p "$CORDOVA_DIR"
    (cd "$CORDOVA_DIR" && npm pack --silent "cordova-android@$CORDOVA_VERSION" >/dev/null \
        && tar xzf "cordova-android-$CORDOVA_VERSION.tgz")
fi

# 3. R.java and the resource apk that Robolectric reads (with src/main/assets, read from the apk).
mkdir -p "$R_DIR"
packages=$(IFS=:; echo "${extra_pkgs[*]}")
assets="$BASE_DIR/src/main/assets"
asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")
aapt package -f -m --auto-add-overlay \
    -J "$R_DIR" \
    -M "$BASE_DIR/src/main/AndroidManifest.xml" \
    -S "$BASE_DIR/src/main/res" "${extra_res[@]}" \
    "${asset_args[@]}" \
    ${packages:+--extra-packages "$packages"} \
    -I "$FRAMEWORK_RES" \
    -F "$TARGET_DIR/resources.ap_"

# 4. Where Robolectric finds them.
mkdir -p "$TARGET_DIR/test-classes/com/android/tools"
cat > "$TARGET_DIR/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET_DIR/resources.ap_
android_merged_manifest=$BASE_DIR/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.lorrolor.xnchatui
EOF
