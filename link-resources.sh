#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, links their res/ folders with the app's into
# target/resources.apk with Debian's aapt (R classes for each library in
# target/generated-sources/aapt), tells Robolectric where the linked resources are, and makes the
# control-panel stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")"
t=target
gen=$t/generated-sources/aapt
rm -rf $t/aar-x $gen
mkdir -p $t/aar-x/ids/values $t/classes/com/android/tools $gen
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    [ -d "$d/res" ] || continue
    # aapt1 reads neither <id name="x"/> nor a format on a framework attribute in a declare-styleable.
    find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' -e 's#<attr format="[^"]+" (name="android:)#<attr \1#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Every id declared before any layout uses it: aapt1 checks public.xml and @id/x references first.
{
    echo '<resources>'
    { cat $t/aar-x/*/R.txt | awk '$2 == "id" { print $3 }'
      sed -n 's/.*type="id" name="\([^"]*\)".*/\1/p' src/main/res/values/public.xml; } |
        sort -u | sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'
} > $t/aar-x/ids/values/ids.xml
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -S $t/aar-x/ids \
    -F $t/resources.apk -m -J $gen --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# The app's own R is the committed src/main/java/com/lanledex/player/R.java.
rm $gen/com/lanledex/player/R.java
cat > $t/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.lanledex.player
EOF
if [ ! -f $t/stub-trust.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=player-api.example \
        -ext SAN=dns:player-service.example,dns:player-api.example \
        -keystore $t/stub.p12 -storetype pkcs12 -storepass changeit
    keytool -exportcert -alias stub -keystore $t/stub.p12 -storepass changeit -file $t/stub.cer
    keytool -importcert -noprompt -alias stub -file $t/stub.cer -keystore $t/stub-trust.p12 -storetype pkcs12 -storepass changeit
fi
