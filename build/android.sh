#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and links the app's resources with theirs (aapt v1).
# Called by pom.xml in generate-sources, from the project root; $1 is the framework-res.apk to link against.
set -euo pipefail
T=target; X=$T/aar/x; mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r $T/android/assets
res=(); pkgs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar); [ -d "$X/$name" ] && continue
  out=$T/classes; case $aar in */test/*) out=$T/test-classes;; esac
  unzip -qo "$aar" -d "$X/$name"
  for jar in "$X/$name"/classes.jar "$X/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ $out = $T/classes ] || continue
  r="$X/$name/res"; [ -d "$r" ] && [ -n "$(ls -A "$r")" ] || continue
  # aapt v1 reads API 29 syntax only: rewrite the few aapt2-era forms and drop newer folders.
  rm -rf "$r"/*-v3[0-9]*
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$r" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$r")
  pkgs+=($(grep -o 'package="[^"]*"' "$X/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
aapt package -f -m --no-crunch --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/android/resources.ap_
