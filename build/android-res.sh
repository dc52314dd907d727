#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class path and makes the R classes of the app and of the
# libraries with aapt2, then tells Robolectric where the linked resources are.
# Arguments: the build directory (target) and the project directory.
set -euo pipefail
out="$1"
base="$2"
work="$out/android"
rm -rf "$work/aar" "$work/flat" "$work/gen"
mkdir -p "$work/aar" "$work/flat" "$work/gen" "$out/classes" "$out/test-classes"

links=()
packages=()
for scope in main test; do
    dest="$out/classes"
    [ "$scope" = test ] && dest="$out/test-classes"
    for aar in "$out/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$work/aar/$name"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x '*module-info.class' 'META-INF/MANIFEST.MF' -d "$dest"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$work/flat/$name.flata"
            links+=(-R "$work/flat/$name.flata")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.flata"
(cd "$work/framework" && jar cfM "$work/android.apk" resources.arsc AndroidManifest.xml)
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$out/resources.ap_" -I "$work/android.apk" \
    --manifest "$base/src/main/AndroidManifest.xml" --java "$work/gen" \
    --custom-package com.obtabex.android --extra-packages "$extra" --auto-add-overlay \
    "${links[@]}" -R "$work/flat/app.flata"
javac -nowarn -d "$out/classes" $(find "$work/gen" -name '*.java')

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.obtabex.android
CONFIG
