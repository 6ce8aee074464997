#!/bin/bash
# Developer check: compiles the whole tree (like the build, without Maven) into a temp dir and prints javac's errors.
cd "$(dirname "$0")/.."
t=$(mktemp -d)
mf=src/main/AndroidManifest.xml; mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M $mf -S src/main/res $(for d in target/aar-x/*/res; do [ -n "$(ls -A $d 2>/dev/null)" ] && echo -S $d; done) \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r >$t/aapt.log 2>&1 || cat $t/aapt.log
find $t/r -name Manifest.java -delete
find src/main/java stubs/android $t/r -name '*.java' > $t/files
javac -nowarn -Xmaxerrs 10000 -encoding UTF-8 -d $t/out -cp "target/classes:$(cat target/classpath.txt)" @$t/files 2>&1 | grep -v '^Note:'
rm -rf $t
