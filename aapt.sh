#!/bin/sh
# Does for Maven what Android's Gradle plugin does: puts each AAR's classes on the class path, links
# the app's and the AARs' resources with Debian's aapt into target/app.apk (Robolectric loads it, see
# src/test/resources/com/android/tools/test_config.properties) and compiles the R classes.
set -e
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/r $t/aar-x
res= pkgs=
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
