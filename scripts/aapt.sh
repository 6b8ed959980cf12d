#!/usr/bin/env bash
# Links the app's resources with every AAR's resources through Debian's aapt (v1) into
# <target>/aapt/resources.ap_, writes the libraries' R classes to <target>/generated-test-sources/r
# and the test_config.properties that points Robolectric at the manifest and the resource APK.
# Usage: aapt.sh <project dir> <target dir>
set -euo pipefail
project=$1
target=$2
out=$target/aapt
rm -rf "$out" "$target/generated-test-sources/r"
mkdir -p "$out/res" "$target/generated-test-sources/r"
# aapt's copy of the manifest: attributes newer than API 29 are left out.
sed -e 's/android:dataExtractionRules="[^"]*"//' "$project/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
res_args=(-S "$project/src/main/res")
packages=()
for lib in "$target"/aar-res/*; do
    [ -d "$lib/res" ] || continue
    name=$(basename "$lib")
    cp -r "$lib/res" "$out/res/$name"
    # aapt v1 reads values written for aapt2 only after these two rewrites.
    find "$out/res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>##g' {} +
    res_args+=(-S "$out/res/$name")
    if [ -s "$lib/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$target/generated-test-sources/r" "${res_args[@]}" \
    --extra-packages "$extra"
# The app's own R is kept by hand in src/main/java.
rm -f "$target/generated-test-sources/r/com/elrevik/app/R.java"
config=$target/test-config/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.elrevik.app
PROPS
