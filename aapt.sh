#!/bin/sh
# Packages the app's resources with Debian's aapt into target/bolltest.ap_ (Robolectric reads it),
# together with the resources of the AARs on the class path, and writes those libraries' R
# classes (not the app's: its R.java is committed) to target/generated-sources/r.
set -e
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/generated-sources/r
dirs="" pkgs=""
for f in $T/aar/*.aar; do
    n=$T/aar/x/$(basename "$f" .aar)
    unzip -o -q "$f" 'res/*' AndroidManifest.xml -d "$n" 2>/dev/null || true
    [ -d "$n/res" ] || continue
    # core's attributes need a newer framework than Debian's; nothing here reads its R.
    case "$n" in */core-1.*) continue ;; esac
    # aapt 1 knows ids only as <item type="id">.
    find "$n/res" -name "*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/g" {} +
    dirs="$dirs -S $n/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $dirs -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -m -J $T/generated-sources/r -F $T/bolltest.ap_
rm $T/generated-sources/r/se/jalnelia/bolltest/R.java
