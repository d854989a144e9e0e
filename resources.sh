#!/usr/bin/env bash
# Run by Maven (generate-sources), after copy-dependencies put the AARs in target/aar and target/aar-test.
# Unpacks each AAR's classes onto the class path, links the app's and the AARs' resources with Debian's aapt
# into target/resources.ap_ (with the assets), generates the AARs' R classes (com.dravitix.player.R is
# hand-written; res/values/public.xml pins its ids) and tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res) pkgs=()
for f in $t/aar-test/*.aar; do
    n=$(basename "$f" .aar) x=$t/aar-x/$n
    unzip -qo "$f" -d "$x"
    if [ -e "$t/aar/$n.aar" ]; then dest=$t/classes; else dest=$t/test-classes; fi
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'; done
    [ "$dest" = $t/classes ] || continue
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$x/res" ]; then
        # aapt 1 knows neither <id name="X"/> nor API 31's android:lStar.
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S "$x/res")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F $t/resources.ap_ -J $t/generated-sources/r \
    --custom-package "${pkgs[0]}" --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dravitix.player
EOF
