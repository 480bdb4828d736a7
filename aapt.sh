#!/bin/bash
# Maven não põe AARs no class path: este passo os abre, põe suas classes em target/classes
# e gera R para o app e cada biblioteca com o aapt 1 do Debian.
set -e
cd "$(dirname "$0")"
T=$PWD/target G=$PWD/target/generated-sources/r
rm -rf $T/aar/x $G
mkdir -p $T/classes $T/test-classes/com/android/tools $G
res=() pacotes=()
for a in $T/aar/*.aar; do
  d=$T/aar/x/$(basename $a .aar)
  mkdir -p $d && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  pacotes+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  [ -d $d/res ] || continue
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S $d/res)
done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --auto-add-overlay --extra-packages $(IFS=:; echo "${pacotes[*]}") -J $G -F $T/res.ap_
# aapt 1 não conhece res/navigation: o grafo fica em res/xml e R.navigation aponta para ele.
sed -i '$ s#^}#public static final class navigation { public static final int mobile_navigation = xml.mobile_navigation; }\n}#' $G/com/garsator/App09/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garsator.App09\n' \
  $PWD/src/main/AndroidManifest.xml $T/res.ap_ > $T/test-classes/com/android/tools/test_config.properties
