#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs into target/aar/{main,test}: puts their
# classes on the class paths, packages src/main/res with their res through Debian's aapt, compiles
# the libraries' R classes, fails when the committed R.java differs from the packaged ids, and
# writes Robolectric's test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/r"
mkdir -p "$t/r" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"

unpack() { # $1: main or test, $2: the class folder
    for a in "$t/aar/$1"/*; do
        if [[ $a == *.aar ]]; then
            d=$t/aar/x/$1/$(basename "$a" .aar)
            mkdir -p "$d" && unzip -qo "$a" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$2"; done
        else
            unzip -qo "$a" -d "$2"
        fi
    done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

res=(-S src/main/res) pkgs=()
for d in "$t"/aar/x/main/*; do
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name="x"/>, and framework-res has no android:lStar
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -F "$t/resources.ap_" -J "$t/r"

ids() { # class.name=0x... for each id in an R.java
    awk '/class [a-z]/ { c = $0; sub(/.*class /, "", c); sub(/[ {].*/, "", c) }
         match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-f]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); print c "." s }' "$1"
}
app=$t/r/com/talreto/videoindirici/R.java
if diff=$(grep -vxFf <(ids "$app") <(ids src/main/java/com/talreto/videoindirici/R.java)); then
    echo "R.java differs from the packaged resources:" $diff >&2
    exit 1
fi
rm "$app"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.talreto.videoindirici
EOF
