#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources), after maven-dependency-plugin copied
# the AAR dependencies to TARGET/aar-files/{main,test}/ (plexus-archiver cannot unpack .aar itself).
#   1. unzips every AAR into TARGET/aar/<groupId.artifactId>/
#   2. unzips classes.jar (+ libs/*.jar) of main AARs into TARGET/classes, of test-only AARs
#      (androidx.test:monitor, ...) into TARGET/test-classes: Maven never puts .aar on a class path
#   3. runs Debian's aapt (platform 29) over the app's res/ + every main AAR's res/ ->
#        TARGET/generated-sources/r/**/R.java  app R + one R per AAR package with symbols
#        TARGET/resources.ap_                  binary manifest + resources.arsc + res/ + assets/ (Robolectric)
# Usage: aapt-build.sh APP_RES_DIR MANIFEST TARGET_DIR [ASSETS_DIR]
set -euo pipefail

APP_RES=$1
MANIFEST=$2
TARGET=$3
ASSETS=${4:-}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null ||
    { echo "aapt-build.sh: '$tool' missing: run tools/setup.sh" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "aapt-build.sh: no $FRAMEWORK_RES: run tools/setup.sh" >&2; exit 1; }

GEN=$TARGET/generated-sources/r
res_args=()
packages=()
shopt -s nullglob

unpack() { # AAR_FILE -> prints the directory it was unpacked to
  local aar=$1 dir=$TARGET/aar/$(basename "$1" .aar)
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    # aapt (v1) does not know aapt2's short form <id name="x"/> (lifecycle, savedstate AARs).
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

extract_classes() { # AAR_DIR DEST_DIR
  mkdir -p "$2"
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

# Reverse name order puts androidx.appcompat.* ahead of androidx.core.*: with aapt the first -S wins.
mapfile -t main_aars < <(printf '%s\n' "$TARGET"/aar-files/main/*.aar | sort -r)
for aar in "${main_aars[@]}"; do
  [ -f "$aar" ] || continue
  dir=$(unpack "$aar")
  extract_classes "$dir" "$TARGET/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # Library code reads its own R class (androidx.appcompat.R$styleable, ...): one R per AAR with symbols.
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  fi
done

for aar in "$TARGET"/aar-files/test/*.aar; do
  dir=$(unpack "$aar")
  extract_classes "$dir" "$TARGET/test-classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    echo "aapt-build.sh: note: resources of test-only $(basename "$aar") are not compiled" >&2
  fi
done

rm -rf "$GEN" && mkdir -p "$GEN"
extra=()
if [ -n "$ASSETS" ] && [ -d "$ASSETS" ]; then extra+=(-A "$ASSETS"); fi
if [ ${#packages[@]} -gt 0 ]; then
  extra+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$APP_RES" "${res_args[@]}" \
  -J "$GEN" "${extra[@]}" \
  -F "$TARGET/resources.ap_"

echo "aapt-build.sh: app res + $(( ${#res_args[@]} / 2 )) AAR res dirs -> $TARGET/resources.ap_;" \
  "R.java for the app + ${#packages[@]} AAR packages"
