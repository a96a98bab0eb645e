# Unpacks the support library's AARs into target/classes and makes R with Debian's aapt.
set -e
cd target; rm -rf gen x; mkdir -p gen x classes; S=; P=
for a in aar/*.aar; do
  d=x/$(basename $a .aar); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ -z "$(ls $d/res 2>/dev/null)" ] || { S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; }
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages ${P#:}
javac -nowarn -d classes $(find gen -name R.java)
