#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars, compiles their resources and the app's with
# aapt2, and links them against Debian's framework-res.apk into target/resources.ap_ and the R
# classes (target/generated-sources/r). Also writes Robolectric's test_config.properties.
set -e
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/flat" "$t/generated-sources/r" "$t/test-config"
mkdir -p "$t/flat" "$t/generated-sources/r" "$t/test-config/com/android/tools"
packages=""
overlays=""
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aars/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] || (cd "$dir" && mkdir -p empty && jar cf classes.jar -C empty .)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$pkg"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
        overlays="$overlays -R $t/flat/$name.zip"
    fi
done
aapt2 compile --dir "$root/src/main/res" -o "$t/flat/app.zip"
assets=""
[ -d "$root/src/main/assets" ] && assets="-A $root/src/main/assets"
aapt2 link -o "$t/resources.ap_" -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
    --auto-add-overlay --java "$t/generated-sources/r" --extra-packages "$packages" \
    $assets $overlays -R "$t/flat/app.zip"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.talmezo.cdiengage
PROPS
