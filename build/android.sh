#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (no Android SDK): unpacks the AARs'
# classes into the class path, links the resources with Debian's aapt against framework-res,
# generates R for the app's two packages and for each library that has resources, writes
# BuildConfig for both app packages, the binary resources and test config Robolectric reads, and
# the stand-in of the native keys library.
set -euo pipefail
BUILD_TYPE=${1:-debug}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=${ANDROID_TARGET:-$ROOT/target}
AAR=$T/aar
GEN=$T/generated-sources/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$GEN" "$AAR"

# The `keys` stand-in (stubs/keys/keys.c): the JNI library that JniUtils loads, for the machine's
# own architecture; tests and runs find it through -Djava.library.path=target/native.
JH=${JAVA_HOME:-}
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
if [ ! -f "$T/native/libkeys.so" ] || [ "$ROOT/stubs/keys/keys.c" -nt "$T/native/libkeys.so" ]; then
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libkeys.so" "$ROOT/stubs/keys/keys.c"
fi

stamp=$T/android.stamp
newest=$(find "$ROOT/src/main/res" "${ANDROID_MANIFEST:-$ROOT/src/main/AndroidManifest.xml}" "$0" -newer "$stamp" -print -quit 2>/dev/null || true)
if [ -f "$stamp" ] && [ -z "$newest" ] && [ -f "$T/test-classes/com/android/tools/test_config.properties" ]; then exit 0; fi

for f in "$T"/aar-files/*.aar; do
  d=$AAR/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done

res_args=()
packages=()
for d in "$AAR"/*/; do
  name=$(basename "$d")
  dest=$T/classes
  case "$name" in androidx.test*) dest=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -x "META-INF/MANIFEST.MF" -d "$dest" 2>/dev/null || true; fi
  done
  # the old support library is there for its classes: androidx.core holds the same resources
  case "$name" in com.android.support.*) linkres=no ;; *) linkres=yes ;; esac
  if [ $linkres = yes ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads ids in values files only as <item type="id"/>
    { grep -rlE '<id name=' "$d/res" --include='*.xml' || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    # aapt 1 has no inline <aapt:attr>: such drawables move into files of their own
    for f in $(grep -rl '<aapt:attr' "$d/res" --include='*.xml' || true); do
      python3 "$ROOT/build/aapt_attr.py" "$f"
    done
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "co.ixdarix.core:${packages[*]}")

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "${ANDROID_MANIFEST:-$ROOT/src/main/AndroidManifest.xml}" -I "$FRAMEWORK" \
  -S "${ANDROID_RES:-$ROOT/src/main/res}" "${res_args[@]}" \
  -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"

for pkg in co.ixdarix.assistant co.ixdarix.core; do
  dir=$GEN/${pkg//.//}
  mkdir -p "$dir"
  cat > "$dir/BuildConfig.java" <<JAVA
package $pkg;

public final class BuildConfig {
  public static final boolean DEBUG = "$BUILD_TYPE".equals("debug");
  public static final String APPLICATION_ID = "co.ixdarix.assistant";
  public static final String BUILD_TYPE = "$BUILD_TYPE";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
JAVA
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=co.ixdarix.assistant
PROPS
touch "$stamp"
