#!/bin/bash
# Usage: android-res.sh <basedir> <target dir> <app package> <framework-res.apk>
# Unzips every AAR listed (in Maven dependency order) in target/aars.txt, puts their classes.jar (+ libs/*.jar)
# contents into target/aar-classes (added to the compile + test classpath by pom.xml), runs aapt over app res +
# all AAR res, and writes Robolectric's com/android/tools/test_config.properties (4.18.1 reads only the 3 keys below).
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; FRAMEWORK=$4
AARS=$OUT/aars
RJAVA=$OUT/generated-sources/r
CFG=$OUT/generated-test-resources/robolectric/com/android/tools
mkdir -p "$AARS" "$RJAVA" "$CFG" "$OUT/aar-classes"

# kotlin-android-extensions is only published for kotlin-compiler-embeddable; kotlin-maven-plugin runs the
# unshaded kotlin-compiler (else: AbstractMethodError ... registerProjectComponents(com.intellij.mock.MockProject, ...))
KAE=$(ls "$OUT"/kotlin-plugins/kotlin-android-extensions-[0-9]*.jar)
java "$BASE/tools/UnshadeKotlinPlugin.java" "$KAE" "$OUT/kotlin-plugins/kotlin-android-extensions-unshaded.jar"

# aapt1 has no 'navigation' resource type ("invalid resource directory name: .../res navigation"): stage the app res
# with navigation*/ moved to xml*/ and @navigation/ references rewritten to @xml/; R.navigation is re-added below.
APPRES=$OUT/app-res
rm -rf "$APPRES"; cp -r "$BASE/src/main/res" "$APPRES"
navs=()
for d in "$APPRES"/navigation*; do
  [ -d "$d" ] || continue
  x=$APPRES/xml${d##*/navigation}; mkdir -p "$x"
  for f in "$d"/*.xml; do navs+=("$(basename "$f" .xml)"); mv "$f" "$x/"; done
  rm -rf "$d"
done
if [ ${#navs[@]} -gt 0 ]; then
  grep -rlZ '@navigation/' "$APPRES" | xargs -0r sed -i 's#@navigation/#@xml/#g' || true
fi

res_args=(-S "$APPRES")   # app first: aapt1 gives the first -S dir precedence
pkgs=()
IFS=: read -r -a aar_files < "$OUT/aars.txt" || true   # file has no trailing newline
for aar in "${aar_files[@]}"; do
  d=$AARS/$(basename "$aar" .aar)
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$OUT/aar-classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/aar-classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 does not know the aapt2 shorthand <id name="x"/> (e.g. savedstate 1.1.0): rewrite to <item type="id"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# ShowcaseActivity reads dev.into.soundboard.random.collection.R (the same ids under another package)
pkgs+=(dev.into.soundboard.random.collection)
extra=$(IFS=:; echo "${pkgs[*]}")
# -m -J: R.java for the app package and (--extra-packages) every AAR package, all with the same final ids
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$RJAVA" \
  --custom-package "$PKG" \
  --extra-packages "$extra" \
  -F "$OUT/resources.apk"
if [ ${#navs[@]} -gt 0 ]; then   # R.navigation.<graph> as an alias of R.xml.<graph>
  R=$RJAVA/${PKG//.//}/R.java
  sed -i '$d' "$R"   # drop R's closing brace
  { echo "    public static final class navigation {"
    printf '%s\n' "${navs[@]}" | sort -u | sed 's#.*#        public static final int &=R.xml.&;#'
    echo "    }"; echo "}"; } >> "$R"
fi
cat > "$CFG/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.apk
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
