#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml). Needs Debian's
# `aapt` package (it ships /usr/bin/aapt2), `android-framework-res` and `unzip`.
#
#  1. explodes the AARs that maven-dependency-plugin copied to $AAR_DIR (main)
#     and $AAR_TEST_DIR (test-only) into $WORK/exploded/<name>/
#  2. unzips their classes.jar (and libs/*.jar) into target/classes (main) or
#     target/test-classes (test), so javac, kotlinc and surefire see them
#  3. builds the side packages ($SIDE_APKS, e.g. the base platform package 0x64
#     and the host app 0x7f) into $WORK/<name>.apk, each with aapt2 and its own
#     package id; public.xml in their res pins the ids the module uses. The
#     platform stand-in CtripBaseApplication adds them to the AssetManager
#  4. compiles the AAR res/ and the module's res dirs with aapt2 and links them
#     once, with package id $PACKAGE_ID (public.xml pins ids), against
#     framework-res and the side apks: R.java for the app package, the
#     --extra-packages and every AAR package that has resources (same ids
#     everywhere), plus resources.ap_ that Robolectric loads through
#     test_config.properties
set -euo pipefail

: "${MANIFEST:?}" "${RES_DIRS:?}" "${GEN_DIR:?}" "${WORK:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
: "${AAR_DIR:?}" "${AAR_TEST_DIR:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=${EXTRA_PACKAGES:-}
ASSETS_DIR=${ASSETS_DIR:-}
PACKAGE_ID=${PACKAGE_ID:-0x7f}
MIN_SDK=${MIN_SDK:-21}
# ';'-separated entries name,package,id,resdir  (e.g. base,stub.base,0x64,/x/stubs/res-base)
SIDE_APKS=${SIDE_APKS:-}
# optional aapt2 --stable-ids file for the module (lines "pkg:type/name = 0x72030000")
STABLE_IDS=${STABLE_IDS:-}


command -v aapt2 >/dev/null || { echo "aapt2 not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

EXPLODED=$WORK/exploded
FLAT=$WORK/flat
rm -rf "$EXPLODED" "$FLAT" "$GEN_DIR"
mkdir -p "$EXPLODED" "$FLAT" "$GEN_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
: > "$WORK/aapt2-commands.txt"

run() { # logs and runs one command
  echo "$*" >> "$WORK/aapt2-commands.txt"
  "$@"
}

overlays=()   # -R flat.zip, in order: last one wins
packages=()
explode() { # $1 = dir of *.aar, $2 = where their classes go, $3 = main|test
  local aar name dir pkg jar
  shopt -s nullglob
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$EXPLODED/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    [ "$3" = main ] || continue
    if [ -d "$dir/res" ]; then
      # android:lStar (API 31) is not in the API 29 framework-res: keep the
      # R.styleable field name but point it at a harmless app attribute.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      run aapt2 compile --dir "$dir/res" -o "$FLAT/aar-$name.zip"
      overlays+=(-R "$FLAT/aar-$name.zip")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    # an AAR needs an R class when its R.txt lists resources
    if [ -n "$pkg" ] && [ -s "$dir/R.txt" ]; then packages+=("$pkg"); fi
  done
  shopt -u nullglob
}
explode "$AAR_DIR" "$CLASSES_DIR" main
explode "$AAR_TEST_DIR" "$TEST_CLASSES_DIR" test
rm -rf "$AAR_DIR" "$AAR_TEST_DIR"   # copied again by the next build; avoids stale versions

# side packages: separate resource apks with their own package ids (not in R.java)
includes=(-I "$FRAMEWORK_RES")
IFS=';' read -r -a side_list <<< "$SIDE_APKS"
for entry in "${side_list[@]}"; do
  [ -n "$entry" ] || continue
  IFS=, read -r s_name s_pkg s_id s_res <<< "$entry"
  [ -d "$s_res" ] || { echo "side package $s_name: no res dir $s_res" >&2; exit 1; }
  mkdir -p "$WORK/side-$s_name"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" />\n' \
    "$s_pkg" > "$WORK/side-$s_name/AndroidManifest.xml"
  # every resource of a side package is made public, since aapt2 rejects references
  # to another package's private resources ("... is private"); files with <public>
  # tags (public.xml, which pins ids) cannot take --visibility and are public anyway
  s_flat=$FLAT/side-$s_name
  mkdir -p "$s_flat"
  while IFS= read -r -d '' f; do
    vis=(--visibility public)
    if grep -q '<public' "$f"; then vis=(); fi
    run aapt2 compile --legacy "${vis[@]}" -o "$s_flat" "$f"
  done < <(find "$s_res" -type f ! -name '.*' -print0 | sort -z)
  reserved=()
  if [ $((s_id)) -lt $((0x7f)) ]; then reserved=(--allow-reserved-package-id); fi
  run aapt2 link -o "$WORK/$s_name.apk" \
    --manifest "$WORK/side-$s_name/AndroidManifest.xml" \
    "${includes[@]}" \
    --package-id "$s_id" "${reserved[@]}" \
    --min-sdk-version "$MIN_SDK" \
    --emit-ids "$WORK/ids-$s_name.txt" \
    "$s_flat"/*.flat
  includes+=(-I "$WORK/$s_name.apk")
done

IFS=, read -r -a extra <<< "$EXTRA_PACKAGES"
all_packages=$(printf '%s\n' "${extra[@]}" "${packages[@]}" | sed '/^$/d' | sort -u | paste -sd: -)

# the module's own res dirs (':'-separated, first wins), e.g. src/main/res and
# stand-in resources for missing platform modules; missing dirs are skipped.
# aapt2 overlays: the last -R wins, so they go after the AARs, in reverse order.
IFS=: read -r -a res_list <<< "$RES_DIRS"
own=()
i=0
for d in "${res_list[@]}"; do
  i=$((i + 1))
  if [ -d "$d" ]; then
    # --legacy: like aapt v1, only warn about e.g. non-positional "%s %s" strings
    run aapt2 compile --legacy --dir "$d" -o "$FLAT/own-$i.zip"
    own=(-R "$FLAT/own-$i.zip" "${own[@]}")
  fi
done

asset_args=()
if [ -n "$ASSETS_DIR" ] && [ -d "$ASSETS_DIR" ]; then asset_args=(-A "$ASSETS_DIR"); fi
reserved=()
if [ $((PACKAGE_ID)) -lt $((0x7f)) ]; then reserved=(--allow-reserved-package-id); fi
stable=()
if [ -n "$STABLE_IDS" ]; then stable=(--stable-ids "$STABLE_IDS"); fi

run aapt2 link -o "$WORK/resources.ap_" \
  --manifest "$MANIFEST" \
  "${includes[@]}" \
  --package-id "$PACKAGE_ID" "${reserved[@]}" \
  --auto-add-overlay \
  "${stable[@]}" \
  --emit-ids "$WORK/ids-app.txt" \
  "${asset_args[@]}" \
  --java "$GEN_DIR" \
  --extra-packages "$all_packages" \
  "${overlays[@]}" "${own[@]}"
