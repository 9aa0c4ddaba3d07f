#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes) and makes R
# and the resource package with Debian's aapt from the app's, Capacitor's and the AARs' res.
set -euo pipefail
t=target; cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res -S $cap/res)
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 takes neither <id name=…/> in values nor android:lStar.
    sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.base:com.google.android.gms.common
