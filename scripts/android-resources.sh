#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <build dir>/aars, puts their classes on the class path
# (<build dir>/classes), compiles the app's and the libraries' resources with Debian's aapt into
# R.java and resources.ap_, and tells Robolectric where they are (test_config.properties).
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"
res=(-S "$ROOT/src/main/res")
[ -d "$ROOT/stubs/res" ] && res+=(-S "$ROOT/stubs/res")
assets=()
[ -d "$ROOT/src/main/assets" ] && assets+=(-A "$ROOT/src/main/assets")
packages=()
for aar in "$B"/aars/*.aar; do
    dir=${aar%.aar}
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip exits 11 for a jar that holds nothing but META-INF.
            [ ! -f "$jar" ] || unzip -qq -o "$jar" -d "$B/classes" -x 'META-INF/*' || [ $? -eq 11 ]
        done
        touch "$dir/.unpacked"
    fi
    # androidx.core is here for its classes alone: its attributes clash with support-compat's.
    case $(basename "$dir") in androidx.*) ;; *) [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res") ;; esac
    [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    "${res[@]}" "${assets[@]}" -J "$B/generated-sources/r" --extra-packages "$extra" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=be.raldavex.dkvbelgium
PROPS
