#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks every AAR that maven-dependency-plugin copied
# to target/aars, puts its classes into target/classes, and runs aapt once over the app's resources and
# every library's, giving R (target/generated-sources/r), target/resources.ap_ and Robolectric's
# test_config.properties.
set -euo pipefail
FRAMEWORK_RES=$1
top=$(pwd)
out=$top/target
gen=$out/generated-sources/r
rm -rf "$out/aar" "$gen"
mkdir -p "$out/aar" "$gen" "$out/classes/com/android/tools"
res_args=() packages=()
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [[ -d $dir/res ]]; then
    # aapt v1 does not know <id name="x"/> in values files
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -J "$gen" -F "$out/resources.ap_" -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.fennevex.njct
PROPS
