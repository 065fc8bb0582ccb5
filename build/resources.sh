#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes),
# then builds the app's and the libraries' resources with aapt v1 into target/resources.ap_ and
# compiles the libraries' R classes. The app's own R stays the checked-in src/main/java/.../R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/gen
mkdir -p $t/aar/x $t/gen $t/classes
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither aapt2's <id name> tag nor the API 31 attribute android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's#<attr name="android:lStar"/>##g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -0 mp4 -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F $t/resources.ap_ -J $t/gen --custom-package "${pkgs[0]}" --extra-packages "$extra"
# AppCompatResources reads ColorStateListItem_android_lStar, which the attribute removed above leaves out.
find $t/gen -name R.java -exec sed -i \
  's/\(public static final int ColorStateListItem_\)lStar\(=[0-9]*;\)/&\n\1android_lStar\2/' {} +
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
