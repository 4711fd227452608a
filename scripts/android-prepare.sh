#!/usr/bin/env bash
# Turns the AAR files that maven-dependency-plugin copied into target/aar/{main,test}
# into what a plain Kotlin/Java build and Robolectric need:
#   0. unzips each .aar next to itself
#   1. classes.jar (+ libs/*.jar) of each main AAR -> target/classes,
#      of each test-only AAR -> target/test-classes (so both are on the class paths)
#   2. aapt2 (Debian's 'aapt' package) compiles app + library resources into
#      target/resources.ap_ (binary manifest, resources.arsc, compiled xml, assets)
#      and writes R.java for the app package and every library package
#      (--extra-packages), all with the ids of that .ap_
#   3. target/test-classes/com/android/tools/test_config.properties, which tells
#      Robolectric where the manifest and the resources apk are
# usage: android-prepare.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
base=$1; out=$2; framework=$3
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

manifest=$base/src/main/AndroidManifest.xml
gen=$out/generated-sources/r
apk=$out/resources.ap_
flat=$out/aar/flat
mkdir -p "$out/classes" "$out/test-classes" "$out/aar/stamps" "$gen" "$flat"

# 0. unzip each AAR file next to it: aar/main/x.aar -> aar/main/x/
for f in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    # Debian's framework-res.apk is API 29; core >= 1.7 names android:lStar (API 31)
    # in a styleable. Drop it here; R.java gets an alias for the field below.
    [ -f "$d/res/values/values.xml" ] && sed -i '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
    touch "$d"
  fi
done

# 1. AAR classes onto the class paths
extract() {  # <aar-dir> <dest>
  local d=$1 dest=$2 name stamp j
  name=$(basename "$d"); stamp=$out/aar/stamps/$name
  [ -f "$stamp" ] && [ "$stamp" -nt "$d" ] && return 0
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
  done
  touch "$stamp"
}
for d in "$out"/aar/main/*/; do [ -d "$d" ] || continue; extract "${d%/}" "$out/classes"; done
for d in "$out"/aar/test/*/; do [ -d "$d" ] || continue; extract "${d%/}" "$out/test-classes"; done

# 2. resources
stale() { [ ! -f "$1" ] || [ -n "$(find "${@:2}" -newer "$1" -print -quit 2>/dev/null)" ]; }
lib_flats=(); pkgs=()
for d in "$out"/aar/main/*/ "$out"/aar/test/*/; do
  d=${d%/}; [ -d "$d" ] || continue
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    if stale "$flat/$name.zip" "$d"; then aapt2 compile --dir "$d/res" -o "$flat/$name.zip"; fi
    lib_flats+=(-R "$flat/$name.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=(); [ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

if stale "$apk" "$manifest" "$base/src/main/res" "$flat" ${asset_args[1]:+"${asset_args[1]}"}; then
  rm -f "$flat/app.zip"
  aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
  rm -rf "$gen"; mkdir -p "$gen"
  # libraries as overlays, the app's own resources last so they win
  aapt2 link -o "$apk" -I "$framework" --manifest "$manifest" "${asset_args[@]}" \
    --min-sdk-version 21 --target-sdk-version 34 --auto-add-overlay \
    --java "$gen" --extra-packages "$extra" "${lib_flats[@]}" -R "$flat/app.zip"
  # alias for the dropped android:lStar styleable entry (androidx.core's
  # ColorStateListInflaterCompat reads it): point it at the app-namespace lStar
  find "$gen" -name R.java -exec sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +
  echo "android-prepare: $apk and R.java for the app + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
else
  echo "android-prepare: resources up to date"
fi

# 3. Robolectric's build-system API file
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_pkg
PROPS
