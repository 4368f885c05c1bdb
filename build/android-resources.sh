#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# links the app's res with theirs with Debian's aapt (aapt1): target/resources.ap_ for
# Robolectric and the libraries' R classes in target/generated-sources/r.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/aar-test" "$T/aar-ids" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-ids/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

unpack() { # $1: folder of AARs, $2: where their classes go, $3: where they are unpacked
  for aar in "$1"/*/*.aar; do
    d="$3/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$T/aars/main" "$T/classes" "$T/aar"
if [ -d "$T/aars/test" ]; then unpack "$T/aars/test" "$T/test-classes" "$T/aar-test"; fi
# Only the app's own libraries are linked below: test-only AARs stay in aar-test.

res=() packages=()
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# aapt1 rejects some aapt2 syntax of the libraries' values files.
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<dimen ([^>]*)>([0-9.]+%)</dimen>#<item type="dimen" format="fraction" \1>\2</item>#g' {} +
# Declares every library id up front, so that a layout may use @id/x before @+id/x.
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  cat "$T"/aar/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" {print $3}' | sort -u |
    sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$T/aar-ids/values/ids.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$T/aar-ids" \
  -I "$T/framework/android-all-14.jar" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R.java is the one compiled.
rm -f "$T/generated-sources/r/fr/fenmero/safesantewifi/R.java"
