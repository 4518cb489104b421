# Run by Maven: unpacks the AARs and links the resources with aapt (the app's R is committed).
set -e
cd target
mkdir -p tmp gen
res= packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  [ -d $dir/res ] && res="$res -S $dir/res" && find $dir/res -name "values*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/g" {} +
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -J gen -F res.apk
rm gen/com/lanvelio/staffcompanion/R.java
javac -nowarn -d classes $(find gen -name R.java)
