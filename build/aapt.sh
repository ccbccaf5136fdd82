#!/bin/bash
# Links the app's resources with those of its AAR dependencies through Debian's aapt:
# writes R (app and libraries) to target/generated-sources/aapt, the resource package
# target/resources.ap_ and Robolectric's test_config.properties; unpacks each AAR's
# classes.jar into target/classes so that javac and surefire see them.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/aapt
mkdir -p $T/aar-res $T/generated-sources/aapt $T/classes/com/android/tools
RES_ARGS=(-S src/main/res)
PKGS=()
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	unzip -qo "$aar" classes.jar -d $T/aar-res/$name 2>/dev/null && unzip -qo $T/aar-res/$name/classes.jar -d $T/classes -x "META-INF/*" 2>/dev/null || true
	if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
		unzip -qo "$aar" 'res/*' AndroidManifest.xml -d $T/aar-res/$name
		grep -rl '<id name=' $T/aar-res/$name/res 2>/dev/null | xargs -r sed -i 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g'
		RES_ARGS+=(-S $T/aar-res/$name/res)
		PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-res/$name/AndroidManifest.xml | head -1))
	fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt \
	-F $T/resources.ap_ ${EXTRA:+--extra-packages $EXTRA}
# the app keeps its own Manifest class (the permission names it declares)
rm -f $T/generated-sources/aapt/com/valnozo/shared/Manifest.java
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valnozo.shared
PROPS
