# Unpacks the libraries that Ivy fetched into target/classes, links the app's and the AARs'
# resources into target/app.apk with aapt, and compiles the libraries' R classes.
set -e
cd target
mkdir -p META-INF/services gen aar
res= pkgs=
for f in lib/*; do
  j=$f
  case $f in *.aar)
    d=aar/$(basename $f .aar)
    unzip -qo $f -d $d
    j=$d/classes.jar
    if [ -d $d/res ]; then
      res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
    fi;;
  esac
  [ -f $j ] || continue
  unzip -qo $j -d classes
  # Merge service files, which several libraries ship under the same name.
  for s in $(unzip -Z1 $j 'META-INF/services/?*' 2>/dev/null); do unzip -p $j $s >> $s; done
done
cp -r META-INF classes
# aapt 1 reads neither <id name=".."/> nor API 31's android:lStar.
find aar -path '*/res/values*' -name '*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen --extra-packages ${pkgs#:}
# src/main/java/com/example/R.java keeps the app's own ids.
rm gen/com/example/R.java
javac -nowarn -d classes $(find gen -name R.java)
