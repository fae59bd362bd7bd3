#!/usr/bin/env bash
# Does the Android build's resource step with Debian's aapt (run by Maven in generate-sources, after the AARs
# were copied to target/aar): unzips each AAR's classes into target/classes, links the app's and the AARs'
# resources into target/resources.ap_ (read by Robolectric) and compiles the libraries' own R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
stamp=$( (ls $T/aar; find src/main/res src/main/AndroidManifest.xml build/aapt.sh -type f -exec md5sum {} +) | md5sum | cut -d' ' -f1)
[ -f $T/aapt.stamp ] && [ "$(cat $T/aapt.stamp)" = "$stamp" ] && [ -f $T/resources.ap_ ] && exit 0
rm -rf $T/aar-x $T/gen && mkdir -p $T/aar-x $T/gen $T/classes
res_args=() pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 rejects two forms newer resources use: <id name=".."/> and the API-31 attribute android:lStar
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J $T/gen -F $T/resources.ap_
# the app's own R is the committed one: its ids must be the ones aapt gives
for id in $(grep -o '0x7f[0-9a-f]*' src/main/java/com/quamevia/bio/R.java); do
  grep -q "$id" $T/gen/com/quamevia/bio/R.java || { echo "aapt gave another id than R.java's $id: see res/values/public.xml"; exit 1; }
done
find $T/gen -name R.java ! -path '*/com/quamevia/bio/R.java' > $T/gen/sources.txt
javac -nowarn -encoding UTF-8 -d $T/classes @$T/gen/sources.txt
echo "$stamp" > $T/aapt.stamp
