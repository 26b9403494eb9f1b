#!/usr/bin/env bash
# Installs what the build needs from Debian when it is missing: aapt, the framework resources that
# aapt links against, and unzip for the AARs.
set -e
missing=""
command -v aapt >/dev/null || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v unzip >/dev/null || missing="$missing unzip"
if [ -n "$missing" ]; then
    apt-get update
    apt-get install -y $missing
fi
