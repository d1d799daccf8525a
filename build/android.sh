#!/usr/bin/env bash
# The Android build steps Maven has no plugin for (run by exec-maven-plugin in process-sources):
# unpack the AARs, link the resources with Debian's aapt into the R classes and
# target/resources.ap_ (Robolectric's binary resources), then compile the Kotlin sources with
# kotlin-android-extensions and the Java sources into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

# 1. AARs: classes into target/classes (test-only ones into target/test-classes), res kept for aapt.
mkdir -p $T/aar $T/classes $T/test-classes
extra=com.valtavia.library
resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # Debian's aapt is the old aapt: rewrite what it cannot read.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
        -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' {} +
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    fi
  fi
  out=$T/classes
  case $name in monitor-*|espresso-*) out=$T/test-classes ;; esac
  if [ -f "$dir/classes.jar" ] && [ ! -f "$out/.aar-$name" ]; then
    unzip -q -o "$dir/classes.jar" -d $out -x 'META-INF/*' >/dev/null 2>&1 || true
    touch "$out/.aar-$name"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    extra="$extra:$pkg"
  fi
done
[ -d stubs/res ] && resdirs+=(-S stubs/res)

# 2. Resources: R classes and the linked resource table.
gen=$T/generated-sources/r
rm -rf $gen && mkdir -p $gen
aapt package -f -m --auto-add-overlay --non-constant-id -J $gen -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -I $FRAMEWORK --extra-packages "$extra" -F $T/resources.ap_

# 3. Sources.
find src/main/java stubs -path stubs/server -prune -o \( -name '*.kt' -o -name '*.java' \) -print | sort > $T/sources.txt
find $gen -name '*.java' >> $T/sources.txt

# 4. Kotlin, reading the Java sources too. android-all's Kotlin 1.9 module files crash kotlinc 1.7.
cp=$(cat $T/classpath.txt)
allJar=$(tr ':' '\n' <<<"$cp" | grep android-all)
if [ ! -f $T/kotlinc/android-all.jar ]; then
  cp "$allJar" $T/kotlinc/android-all.jar && zip -q -d $T/kotlinc/android-all.jar 'META-INF/*.kotlin_module' || true
fi
cp=${cp//$allJar/$T/kotlinc/android-all.jar}
K=$T/kotlinc
kcp=$K/kotlin-compiler-embeddable-1.7.22.jar:$K/kotlin-stdlib-1.7.22.jar:$K/kotlin-script-runtime-1.7.22.jar:$K/kotlin-daemon-embeddable-1.7.22.jar:$K/kotlin-reflect-1.6.10.jar:$K/trove4j-1.0.20200330.jar:$K/annotations-13.0.jar
find $T/classes -path '*/META-INF/*.kotlin_module' -delete
resVariant="main;$(pwd)/src/main/res"
if grep -q '\.kt$' $T/sources.txt; then
  java -Xmx3g -cp $kcp org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -Xplugin=$K/kotlin-android-extensions-1.7.22.jar \
    -P plugin:org.jetbrains.kotlin.android:package=com.wt.gx \
    -P "plugin:org.jetbrains.kotlin.android:variant=$resVariant" \
    -no-stdlib -no-reflect -jvm-target 1.8 -Xnullability-annotations=@android.annotation:warn \
    -nowarn -cp "$T/classes:$cp" -d $T/classes @$T/sources.txt
fi

# 5. Java.
grep '\.java$' $T/sources.txt > $T/java-sources.txt
javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xlint:-options -proc:none \
  -cp "$T/classes:$cp" -d $T/classes @$T/java-sources.txt
