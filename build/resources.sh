#!/usr/bin/env bash
# Unpacks the AARs and the PullToRefresh apklib that Maven copied, puts their classes beside the
# app's, and runs Debian's aapt for R and the resource package that Robolectric loads.
# Args: basedir aars-dir gen-dir classes-dir test-classes-dir apk-file
set -e
base=$1 aars=$2 gen=$3 classes=$4 testclasses=$5 apk=$6
mkdir -p "$gen" "$classes" "$testclasses"
cd "$aars"
for f in main/*.aar main/*.apklib test/*.aar; do
  [ -e "$f" ] || continue
  d="${f%.*}"
  mkdir -p "$d"
  (cd "$d" && jar xf "../${f##*/}")
  if [ -f "$d/classes.jar" ]; then
    case $f in test/*) out=$testclasses;; *) out=$classes;; esac
    (cd "$out" && jar xf "$aars/$d/classes.jar")
  fi
done
m=main
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S $m/com.android.support.appcompat-v7/res -S $m/com.android.support.support-compat/res \
  -S $m/com.android.support.coordinatorlayout/res -S $m/com.android.support.support-media-compat/res \
  -S $m/com.github.chrisbanes.pulltorefresh.library/res \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:com.handmark.pulltorefresh.library \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
