#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs Maven copied and puts their classes on the
# class path (target/aar into target/classes, test-only target/aar-test into target/test-classes),
# compiles the app's resources with theirs through Debian's aapt into R (the app's and each AAR package's) and the
# resources APK, and writes the test_config.properties through which Robolectric loads that APK.
set -euo pipefail
framework_res=$1
target=$PWD/target
res=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done
# This aapt reads an id only in the form <item type="id" name="..."/>.
find "$target"/aar/*/res -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
for aar in "$target"/aar/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar-test/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/test-classes" -x 'META-INF/*' 2>/dev/null || true
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I "$framework_res" -J "$target/generated-sources/r" -F "$target/res.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/res.ap_
android_custom_package=com.telradex.ballistics.ab
PROPS
