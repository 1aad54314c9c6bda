#!/usr/bin/env bash
# R.java for the app package and for every AAR package that has resources, plus the binary
# resource apk that Robolectric loads, with Debian's aapt (v1) against API-29 framework-res.apk.
# Args: FRAMEWORK_RES_APK AAR_DIR R_OUT_DIR RESOURCE_APK
set -euo pipefail
cd "$(dirname "$0")/.."                 # project base dir
FW=$1; AARS=$2; ROUT=$3; APK=$4
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

# up to date? (R sources regenerated => everything recompiles, so skip when nothing changed)
inputs=(src/main/AndroidManifest.xml src/main/res "$AARS" build/aapt.sh)
[ -d src/main/assets ] && inputs+=(src/main/assets)
if [ -f "$APK" ] && [ -d "$ROUT" ] && [ -z "$(find "${inputs[@]}" -newer "$APK" -print -quit)" ]; then
  echo "aapt: up to date"; exit 0
fi

res_args=(-S src/main/res)          # leftmost -S wins: the app's own res first, then the AARs'
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # an R class is only needed for an AAR whose R.txt lists resources
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# R classes that the code imports under other packages: the Facebook SDK stand-in's, the
# per-flavour WeChat entry's and the Zalo SDK's
pkgs+=(com.facebook com.fenvomex.karaokenow com.ralravel.zalo.zalosdk)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

rm -rf "$ROUT"; mkdir -p "$ROUT" "$(dirname "$APK")"
rm -f "$APK"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -I "$FW" \
  -J "$ROUT" \
  -F "$APK" \
  --extra-packages "$extra" \
  "${assets[@]}" "${res_args[@]}"
