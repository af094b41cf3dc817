#!/usr/bin/env bash
# Maven runs this in generate-sources, after maven-dependency-plugin has copied the AARs to
# TARGET/aar. It unpacks each AAR, puts its classes in TARGET/classes (Maven puts no AAR on a class
# path), compiles the app's resources over the AARs' with Debian's aapt into R.java files and a
# resource APK, and writes the test_config.properties that tells Robolectric where they are.
# Usage: bash build-resources.sh TARGET   (run from the project's root)
set -euo pipefail
cd "$(dirname "$0")"
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk

res_dirs=(-S src/main/res)
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
    fi
done

generated=$target/generated-sources/aapt
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I "$framework" -J "$generated" -F "$target/resources.ap_" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:com.daimajia.androidanimations.library

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=game.racing.carrace
EOF
