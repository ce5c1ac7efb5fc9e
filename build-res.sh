#!/usr/bin/env bash
# The resource step of the Maven build (generate-sources): puts the AARs' classes on the class
# paths, compiles their res/ and the app's with Debian's aapt2 and links them into
# target/resources.ap_, giving every resource that the checked-in R classes name exactly their id;
# it fails when one gets another. Usage: bash build-res.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1 FW=$2
AAPT2=/usr/lib/android-sdk/build-tools/debian/aapt2
W=$T/aapt
rm -rf "$W" "$T/generated-sources/aapt"
mkdir -p "$W/lstar/res/values" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

links=() pkgs=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) d=$W/$name
  unzip -q -o "$aar" -d "$d"
  main=false; [ -f "$T/aar/main/$name.aar" ] && main=true
  out=$T/test-classes; $main && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  $main || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  # androidx.fragment's R is checked in; a second one would be a duplicate class.
  [ "$pkg" = androidx.fragment ] || pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$W/$name.zip"
    links+=(-R "$W/$name.zip")
  fi
done
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))

# core declares android:lStar (API 31), which the API 29 framework lacks: a tiny package "android"
# that declares it at its real id.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$W/lstar/res/values/attrs.xml"
aapt package -x -f -M "$W/lstar/AndroidManifest.xml" -S "$W/lstar/res" -F "$W/lstar.apk"

# The stable ids, read from the checked-in R classes. Style fields stand for dotted names; attrs
# that the fragment R names only in its styleable arrays follow from an index and its array.
awk '
  /static final class/ { type = $5; next }
  type == "styleable" && /int\[\]/ {
    name = $4; s = $0; gsub(/.*\{|\}.*/, "", s); n = split(s, v, /, */)
    for (i = 1; i <= n; i++) arr[name, i - 1] = v[i]; arrays[name] = 1; next }
  /public static int / {
    name = $4; val = $6; sub(/;/, "", val)
    if (type == "styleable") { idx[name] = val; next }
    if (type == "attr") attr[name] = 1
    if (type == "style") gsub(/_/, ".", name)
    printf "us.cylarex.plucker:%s/%s = 0x%08x\n", type, name, val }
  END {
    for (f in idx) {
      best = ""
      for (a in arrays) if (index(f, a "_") == 1 && length(a) > length(best)) best = a
      at = substr(f, length(best) + 2)
      if (at !~ /^android_/ && !(at in attr)) { attr[at] = 1; printf "us.cylarex.plucker:attr/%s = 0x%08x\n", at, arr[best, idx[f]] }
    }
  }' src/main/java/us/cylarex/plucker/R.java src/main/java/androidx/fragment/R.java | sort -u > "$W/stable-ids.txt"

"$AAPT2" compile --dir src/main/res -o "$W/app.zip"
extra=$(IFS=:; echo "${pkgs[*]:1}")
"$AAPT2" link -o "$T/resources.ap_" -I "$FW" -I "$W/lstar.apk" \
  --manifest src/main/AndroidManifest.xml --min-sdk-version 26 --target-sdk-version 34 \
  --auto-add-overlay "${links[@]}" -R "$W/app.zip" \
  --stable-ids "$W/stable-ids.txt" \
  --java "$T/generated-sources/aapt" --non-final-ids \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"

# What the linked table holds, as "package:type/name = id" lines.
"$AAPT2" dump resources "$T/resources.ap_" \
  | sed -n 's/^ *resource \(0x[0-9a-f]*\) \([^ ]*\).*/us.cylarex.plucker:\2 = \1/p' | sort > "$W/linked-ids.txt"
wrong=$(comm -23 "$W/stable-ids.txt" "$W/linked-ids.txt")
if [ -n "$wrong" ]; then
  echo "These resources are missing or lack the ids of the checked-in R classes:" >&2
  echo "$wrong" >&2
  exit 1
fi
