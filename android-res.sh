#!/bin/sh
# Fetches the Android libraries (Maven puts no AAR on a class path), unpacks their classes and
# makes R with Debian's aapt.
set -e
mkdir -p target/aar-unpacked target/generated
cd target
for artifact in \
    androidx.annotation:annotation-jvm:1.8.1:jar \
    androidx.collection:collection:1.1.0:jar \
    androidx.lifecycle:lifecycle-common:2.1.0:jar \
    androidx.arch.core:core-common:2.1.0:jar \
    androidx.appcompat:appcompat:1.2.0:aar \
    androidx.appcompat:appcompat-resources:1.2.0:aar \
    androidx.core:core:1.3.0:aar \
    androidx.fragment:fragment:1.1.0:aar \
    androidx.activity:activity:1.0.0:aar \
    androidx.lifecycle:lifecycle-runtime:2.1.0:aar \
    androidx.lifecycle:lifecycle-viewmodel:2.1.0:aar \
    androidx.lifecycle:lifecycle-livedata-core:2.0.0:aar \
    androidx.arch.core:core-runtime:2.0.0:aar \
    androidx.savedstate:savedstate:1.0.0:aar \
    androidx.customview:customview:1.0.0:aar \
    androidx.vectordrawable:vectordrawable:1.1.0:aar \
    androidx.vectordrawable:vectordrawable-animated:1.1.0:aar \
    androidx.versionedparcelable:versionedparcelable:1.1.0:aar \
    androidx.drawerlayout:drawerlayout:1.0.0:aar \
    androidx.interpolator:interpolator:1.0.0:aar \
    androidx.loader:loader:1.0.0:aar \
    androidx.cardview:cardview:1.0.0:aar \
    androidx.coordinatorlayout:coordinatorlayout:1.1.0:aar \
    com.google.android.material:material:1.2.1:aar \
    com.android.volley:volley:1.2.1:aar \
    com.google.android.gms:play-services-tasks:18.0.2:aar \
    com.google.android.gms:play-services-basement:18.1.0:aar \
    androidx.test:monitor:1.8.0:aar; do
    file=$(echo "$artifact" | awk -F: '{print $2 "-" $3 "." $4}')
    if [ ! -f "lib/$file" ]; then
        mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.7.0:copy \
            -Dartifact="$artifact" -DoutputDirectory=lib
    fi
done
for jar in lib/*.jar; do unzip -qo "$jar" -d classes; done

res=""
pkgs=""
for aar in lib/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
        pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated \
    --extra-packages "${pkgs#:}" -F cloudminer.ap_
