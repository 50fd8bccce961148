#!/bin/bash
# Android side of the Maven build: puts each unpacked AAR's classes on the class path (target/classes,
# target/test-classes), runs Debian's aapt over the app's and the libraries' resources to make R and the
# compiled resources, and tells Robolectric where to find them (test_config.properties).
set -e
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
unpack() { # aar dir, class dir
  [ -f "$1/classes.jar" ] && unzip -qo "$1/classes.jar" -d "$2" -x "META-INF/*" 2>/dev/null || true
  for j in "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x "META-INF/*" 2>/dev/null || true; done
  return 0
}
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  if [ "$f" -nt "${f%.aar}" ]; then
    rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"
    # aapt reads no <id> tags of the newer resource format
    [ -d "${f%.aar}/res" ] && find "${f%.aar}/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
done
PKGS=""; RES=()
for d in $T/aar/*/; do d=${d%/}
  unpack "$d" $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$PKG"
    # the support library repeats androidx's resources and AppAuth's need appcompat: their R is made from the rest
    case $PKG in android.support.*|net.openid.appauth) ;; *) RES+=(-S "$d/res") ;; esac
  fi
done
for d in $T/aar-test/*/; do d=${d%/}; unpack "$d" $T/test-classes; done
# the app's assets and the libraries' (the date pickers' fonts), merged as the Android build merges them
rm -rf $T/assets; mkdir -p $T/assets
for a in $T/aar/*/assets; do cp -r "$a"/. $T/assets/; done
cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A $T/assets -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "${PKGS#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dorverex
EOT
