#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars, target/test-aars), makes their resources
# readable for aapt v1, and builds R.java and the resource APK that Robolectric loads.
set -euo pipefail
fw="$1"
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# Framework attributes that aapt can link against (API 29).
aapt dump resources "$fw" | sed -n 's/.*android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u > "$t/aar-x/fw-attrs.txt"

res_args=()
asset_args=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    # AAR assets (pdfbox-android's fonts and glyph lists) go into the resource APK too.
    [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        for f in "$dir"/res/values*/*.xml; do
            [ -f "$f" ] || continue
            # 1. <id name="x"/> -> <item type="id" name="x"/>; 2. no format on android: attrs.
            sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                   -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
                   -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' "$f"
            # 3. drop framework attributes newer than the framework-res.apk aapt links against.
            for a in $(grep -o '<attr name="android:[A-Za-z_]*"' "$f" | sed 's/.*android://;s/"//' | sort -u); do
                grep -qx "$a" "$t/aar-x/fw-attrs.txt" || sed -i "/<attr name=\"android:$a\"/d" "$f"
            done
        done
        res_args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$t"/test-aars/*.aar; do
    [ -f "$aar" ] && [ ! -f "$t/aars/$(basename "$aar")" ] || continue
    dir=$t/aar-x/test-$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets "${asset_args[@]}" -I "$fw" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

# Styleable index that androidx.core reads under its framework name (dropped above).
grep -rl 'ColorStateListItem_lStar' "$t/generated-sources/r" | while read -r f; do
    grep -q 'ColorStateListItem_android_lStar' "$f" || sed -i \
        '/int ColorStateListItem_lStar *=/a\        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;' "$f"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dorralin.wcc
PROPS
