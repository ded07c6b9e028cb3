#!/usr/bin/env bash
# Build step run by the pom (antrun, phase initialize): unpacks the served AARs copied into
# $1/aar, puts their classes on the class path, and runs Debian's aapt over the app's resources
# and every AAR's res/, making the R classes (one per package that code names) and the
# resources apk that Robolectric reads.
set -euo pipefail
target=$1; base=$2
aar=$target/aar; classes=$target/classes; testclasses=$target/test-classes
mkdir -p "$classes" "$testclasses" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
# Packages named by the code that have no R.java of their own in src/main/java.
pkgs="com.bytedance.mpaas.app:com.bytedance.mpaas.launch:com.draberen.mall.common:com.ss.android.common:com.ss.android.image:com.ss.android.dynamicart.homepage"
for f in "$aar"/*.aar; do
  n=$(basename "$f" .aar); d=$aar/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d"; fi
  if [ -f "$d/classes.jar" ]; then
    if [ "$n" = monitor ]; then unzip -qo "$d/classes.jar" -d "$testclasses"; else unzip -qo "$d/classes.jar" -d "$classes"; fi
  fi
  [ "$n" = monitor ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --auto-add-overlay --extra-packages "$pkgs"
# A generated class that the first commit already holds (e.g. mpaas/app/Manifest.java) keeps the first commit's copy.
(cd "$target/generated-sources/r" && find . -name '*.java' | while read -r f; do [ -f "$base/src/main/java/$f" ] && rm "$f"; done) || true
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.draberen.smartisanstore
PROPS
