# Unpacks the AARs given, compiles the resources and R with Debian's aapt (target/app.ap_ for Robolectric)
# and makes the key of the redirect stand-in in stubs/.
set -e
t=target
mkdir -p $t/aar $t/classes $t/gen
res= packages=
for aar; do
    d=$t/aar/$(basename $aar .aar)
    unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d $t/classes
    if [ -d $d/res ]; then
        # aapt v1 takes no short <id name="..."/>
        find $d/res -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages ${packages#:} -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
[ -f $t/redirect.p12 ] || keytool -genkeypair -keystore $t/redirect.p12 -storepass changeit -alias redirect \
    -keyalg RSA -dname CN=redirect.example -ext san=dns:redirect.example
