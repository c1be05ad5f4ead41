#!/usr/bin/env bash
# Android build steps plain Maven cannot do; run by exec-maven-plugin in generate-sources.
# All paths come in as environment variables (see pom.xml, execution "android-prep").
#  1. unpack each AAR that maven-dependency-plugin copied to $AAR_DIR (main) / $AAR_TEST_DIR (test-only)
#  2. extract each AAR's classes.jar (+ libs/*.jar) into $CLASSES_DIR (= target/classes: on the compile
#     and test class path) or $TEST_CLASSES_DIR (test-only AARs such as androidx.test:monitor; surefire adds
#     it via additionalClasspathElements. NOT target/test-classes: surefire's scan would load its Test*.class)
#  3. aapt (Debian's aapt 1:10.0.0): app res + the res of every main AAR -> $OUT_AP (resource apk for
#     Robolectric) and R.java for the app package and for every library package -> $GEN_DIR
set -euo pipefail
: "${MANIFEST:?}" "${APP_RES:?}" "${AAR_DIR:?}" "${CLASSES_DIR:?}" "${FRAMEWORK_RES:?}" "${GEN_DIR:?}" "${OUT_AP:?}"

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

unzip_to() {  # unzip_to ZIP DIR   (unzip if installed, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"); fi
}

extract_aar() {  # extract_aar AAR_FILE CLASS_DIR  -> unpacked next to the .aar, classes into CLASS_DIR
  local aar=$1 classes=$2 dir=${1%.aar}
  local stamp="$classes/.aar-extracted/$(basename "$dir")"
  if [ -f "$stamp" ] && [ -d "$dir" ] && [ ! "$aar" -nt "$stamp" ]; then return 0; fi
  rm -rf "$dir"; unzip_to "$aar" "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then unzip_to "$j" "$classes"; fi
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  mkdir -p "$(dirname "$stamp")"; touch "$stamp"
}

for aar in "$AAR_DIR"/*.aar; do
  if [ -f "$aar" ]; then extract_aar "$aar" "$CLASSES_DIR"; fi
done
if [ -n "${AAR_TEST_DIR:-}" ] && [ -d "$AAR_TEST_DIR" ]; then
  for aar in "$AAR_TEST_DIR"/*.aar; do
    if [ -f "$aar" ]; then extract_aar "$aar" "$TEST_CLASSES_DIR"; fi
  done
fi

# aapt. The app's res comes first: for a resource defined more than once, the first -S wins.
res_args=(-S "$APP_RES")
pkgs=()
for aar in "$AAR_DIR"/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
asset_args=()
if [ -n "${APP_ASSETS:-}" ] && [ -d "$APP_ASSETS" ]; then asset_args+=(-A "$APP_ASSETS"); fi

rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR" "$(dirname "$OUT_AP")"
extra=$(IFS=:; echo "${pkgs[*]}")
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
     -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}"
     -I "$FRAMEWORK_RES" -J "$GEN_DIR" --extra-packages "$extra" -F "$OUT_AP")
echo "${cmd[*]}" > "$(dirname "$OUT_AP")/aapt-command.txt"
"${cmd[@]}"
