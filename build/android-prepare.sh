#!/usr/bin/env bash
# Does here what the Android Gradle plugin would do, for a build with Maven and no Android SDK:
# unpacks the AARs' classes onto the class paths (test-only AARs onto the test class path), compiles
# the resources with Debian's aapt v1 into the resource apk that Robolectric loads, compiles the
# library R classes, checks that the committed R.java keeps the ids aapt gave, and writes
# Robolectric's test_config.properties. Called by pom.xml with android-all's jar as $1.
set -euo pipefail
android_all=$1
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android-prepare: $framework missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

rm -rf "$t/aar" "$t/android"
mkdir -p "$t/aar" "$t/android/gen" "$t/classes" "$t/test-classes"

# Classes: classes.jar and libs/*.jar of each AAR, META-INF included (kotlinc reads the
# .kotlin_module files there to find top-level functions).
res_dirs=()
packages=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$t/aars/main/$name.aar" ]; then dest=$t/classes; else dest=$t/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ "$dest" = "$t/classes" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # aapt v1 reads <id name="x"/> in values files only as <item type="id" name="x"/>.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
  fi
done

# Attributes newer than framework-res.apk (API 29) that the AARs or the manifest use: a small
# resource apk of package "android" declares them under their real ids, read from android-all.
newer_attrs="lStar dataExtractionRules"
attrs=$t/android/attrs
mkdir -p "$attrs/res/values"
unzip -q -o "$android_all" 'android/R$attr.class' -d "$attrs/classes"
{
  echo '<resources>'
  for a in $newer_attrs; do echo "  <attr name=\"$a\"/>"; done
  for a in $newer_attrs; do
    id=$(javap -constants -cp "$attrs/classes" 'android.R$attr' | sed -n "s/.* int $a = \([0-9]*\);/\1/p")
    printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$id"
  done
  echo '</resources>'
} > "$attrs/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$attrs/AndroidManifest.xml"
aapt package -f -x -M "$attrs/AndroidManifest.xml" -S "$attrs/res" -F "$attrs/attrs.apk"

# framework-res.apk's own tables make aapt warn about every id past API 29; those lines are dropped.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$framework" -I "$attrs/attrs.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/android/gen" --output-text-symbols "$t/android" -F "$t/android/resources.ap_" \
  2> >(grep -vE 'entry count|beyond type entryCount|larger than entry count|Package not found for resource' >&2)

# The app's own R.java is committed and keeps its ids: check them against what aapt gave.
awk '/ class [a-z_]+ \{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
     /public static int/ { v = $6; sub(";", "", v); print "int " type " " $4 " " v }' \
  src/main/java/it/zenvavex/viso/R.java | while read -r line; do
  grep -qxF "$line" "$t/android/R.txt" || { echo "android-prepare: R.java id differs from aapt's: $line" >&2; exit 1; }
done
rm -f "$t/android/gen/it/zenvavex/viso/R.java"
find "$t/android/gen" -name R.java > "$t/android/r-sources.txt"
javac -nowarn --release 17 -d "$t/classes" @"$t/android/r-sources.txt"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=it.zenvavex.viso
PROPS
