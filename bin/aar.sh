#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: this unpacks each AAR that
# it resolved (target/aar-main.txt, target/aar-test.txt), puts its classes into target/classes
# (test-only ones into target/test-classes), and runs aapt over the app's and the AARs' resources
# for the R classes and target/resources.ap_ (read by Robolectric, see test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=() packages=()

unpack() { # aar file, classes folder
  local dir=$t/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$1" -d "$dir"
    # Debian's aapt (v1) reads neither <id name=".."/> nor API 30's android:lStar
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id /<item type="id" /g' -e 's#</id>#</item>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ "$2" = $t/classes ]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    # An AAR whose R.txt lists resources gets its own R class in its manifest's package
    [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
  return 0
}

mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
main=$(tr ':' '\n' < $t/aar-main.txt)
for aar in $main; do unpack "$aar" $t/classes; done
for aar in $(tr ':' '\n' < $t/aar-test.txt); do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" $t/test-classes
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --custom-package net.ixlavo.wordsearch --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
