#!/bin/bash
# Unpacks what Ivy fetched into target/classes, makes the AARs' R classes
# and the resource package target/app.ap_ with aapt.
set -e
cd target
rm -rf aar gen classes/META-INF/services && mkdir -p aar gen classes/META-INF/services
for f in lib/*; do
    j=$f
    if [[ $f == *.aar ]]; then
        d=aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        j=$d/classes.jar
    fi
    [[ -f $j ]] || continue
    unzip -qo "$j" -x 'META-INF/services/*' -d classes
    for s in $(unzip -Z1 "$j" 'META-INF/services/?*' 2>/dev/null); do  # joined, not overwritten
        { unzip -p "$j" "$s"; echo; } >> "classes/$s"
    done
done
res=() packages=()
for d in aar/*; do
    [[ -d $d/res ]] || continue
    sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' "$d"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$d/res")
    packages+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F app.ap_
# the app's own R is the committed R.java
find gen -name R.java ! -path 'gen/com/pridemex/*' | xargs javac -nowarn -d classes
