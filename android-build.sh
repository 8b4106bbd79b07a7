#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AAR libraries copied to target/aar and puts their
# classes on the class path, runs aapt over the app's resources and the support libraries' for
# R and a resources apk, and tells Robolectric where the app's manifest and resources are.
# Argument: the framework-res.apk to link against.
set -e
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/r"
res=(-S src/main/res) packages=()
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar} name=$(basename "${aar%.aar}")
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "$aar")
  case $name in androidx.test*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  [ ! -f "$dir/classes.jar" ] || (cd "$classes" && jar xf "$dir/classes.jar")
  # androidx resources clash with the support library's; the app uses the support library's.
  case $name in androidx.*) continue ;; esac
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.pritebex.quickflashlight
PROPERTIES
