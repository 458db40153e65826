#!/bin/bash
# Run by Maven before compiling: unpacks the AARs that Maven copied (classes onto the class paths),
# links the app's and their resources with aapt for Robolectric, compiles the libraries' R classes,
# and makes the certificate, trust store and hosts file of the update host stand-in (stubs/).
set -e
cd "$(dirname "$0")/../target"
rm -rf aar-x gen
mkdir -p aar-x gen classes test-classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
  n=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$n"
  case $a in *monitor*|*espresso*) out=test-classes ;; *) out=classes ;; esac
  for j in "$n"/classes.jar "$n"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qo "$j" -d $out
  done
  if [ -d "$n/res" ]; then
    res+=(-S "$n/res")
    # aapt v1 refuses <id name="x"/> in values.
    grep -rl '<id name=' "$n/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  fi
  if [ -s "$n/R.txt" ]; then pkgs+=($(grep -o 'package="[^"]*"' "$n/AndroidManifest.xml" | cut -d'"' -f2)); fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
# The app's own R.java stays as written: --custom-package names a library, and public.xml pins its ids.
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I aapt/android-all-*.jar -F app.ap_ -m -J gen --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d classes $(find gen -name '*.java')
cat > test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/app.ap_
android_custom_package=ru.galterel.magistral
P
echo "127.0.0.1 updates-host.example" > hosts
if [ ! -f trust.p12 ]; then
  keytool -genkeypair -keystore updates.p12 -storepass magistral -alias host -keyalg RSA -validity 3650 \
    -dname CN=updates-host.example -ext san=dns:updates-host.example
  keytool -exportcert -keystore updates.p12 -storepass magistral -alias host -rfc |
    keytool -importcert -noprompt -keystore trust.p12 -storepass magistral -alias host
fi
