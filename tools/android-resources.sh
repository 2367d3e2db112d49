#!/usr/bin/env bash
# Makes the resource package and every R class with Debian's aapt, and puts the AARs' classes on the class path.
# Called by the pom (generate-sources) after maven-dependency-plugin has copied the AARs into target/aar-files.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
for f in "$t"/test-aar-files/*.aar; do
  # The test class path's AARs (androidx.test's) are those that the app itself does not take.
  kind=aars; [ -f "$t/aar-files/$(basename "$f")" ] || kind=test-aars
  d="$t/$kind/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for d in "$t"/aars/*/; do
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> in values (lifecycle, savedstate): rewrite to <item type="id"/>.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
done
for d in "$t"/test-aars/*/; do
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/test-classes"; fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.unlimitedpossibilities12
EOT
