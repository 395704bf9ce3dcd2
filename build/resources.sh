#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that target/aars holds, puts their
# classes on the class paths, compiles and links every res/ with aapt2 into target/resources.ap_
# and writes R for the app and for each library package that has resources.
# Usage: resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
app_package=fr.evvavex.donteatdemo

rm -rf "$target/aar" "$target/res-zips" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/res-zips" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

unpack_classes() { # aar dir, classes dir
    unzip -qo "$1/classes.jar" -d "$2"
    for jar in "$1"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

links=()
packages=()
for aar in "$target"/aars/linked/*.aar "$target"/aars/classes/*.aar "$target"/aars/test/*.aar; do
    [ -f "$aar" ] || continue
    kind=$(basename "$(dirname "$aar")")
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -qo "$aar" -d "$dir"
    if [ "$kind" = test ]; then
        unpack_classes "$dir" "$target/test-classes"
        continue
    fi
    unpack_classes "$dir" "$target/classes"
    # Support-library AARs (uCrop's) give classes only: their res cannot sit beside androidx's.
    [ "$kind" = linked ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/res-zips/$name.zip"
        links+=(-R "$target/res-zips/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # These two keep the R classes committed under src/main/java, with their fixed ids.
        case "$package" in
            androidx.cardview|androidx.recyclerview) ;;
            *) packages+=("$package") ;;
        esac
    fi
done

# Stable ids: the committed library R files fix these resources' ids.
stable="$target/stable-ids.txt"
for r in "$base"/src/main/java/androidx/cardview/R.java "$base"/src/main/java/androidx/recyclerview/R.java; do
    awk -v pkg="$app_package" '
        /static final class [a-z]+ \{/ { type = $5 }
        /static final int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
            name = $5; id = $7; sub(";", "", id)
            if (type == "style") gsub("_", ".", name)
            printf "%s:%s/%s = 0x%08x\n", pkg, type, name, id
        }' "$r"
done | sort -u > "$stable"

aapt2 compile --dir "$base/src/main/res" -o "$target/res-zips/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --auto-add-overlay \
    --manifest "$base/src/main/AndroidManifest.xml" \
    "${links[@]}" -R "$target/res-zips/app.zip" \
    --java "$target/generated-sources/r" --custom-package fr.evvavex.donteat \
    --extra-packages "$extra" \
    --stable-ids "$stable" \
    -o "$target/resources.ap_"
