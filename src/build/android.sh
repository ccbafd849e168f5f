#!/bin/bash
# Run by Maven in generate-sources: $1 is the androidx.test:monitor AAR, $2 the key store password.
# Makes in target/: R.java and milo-res.apk, monitor/classes.jar, the local HTTPS key store and
# hosts file, and update.apk (version 2, over 1,100,000 bytes, signed with update-sign.p12).
set -e
cd "$(dirname "$0")/../.." && mkdir -p target && cd target
fw=/usr/share/android-framework-res/framework-res.apk m=../src/main/AndroidManifest.xml
mkdir -p generated-sources/aapt monitor update
aapt package -f -m -J generated-sources/aapt -M $m -S ../src/main/res -A ../src/main/assets -I $fw -F milo-res.apk
unzip -qo "$1" classes.jar -d monitor
[ -f milo-tls.p12 ] || keytool -genkeypair -keystore milo-tls.p12 -storepass "$2" -alias milo -keyalg RSA \
  -validity 3650 -dname CN=updates.example -ext SAN=dns:updates.example,dns:admin.updates.example,ip:127.0.0.1
echo 127.0.0.1 updates.example admin.updates.example > hosts
[ -f update-sign.p12 ] || keytool -genkeypair -keystore update-sign.p12 -storepass "$2" -alias update -keyalg RSA -validity 3650 -dname CN=Milo
head -c 1100000 /dev/urandom > update/filler.bin
aapt package -f -0 bin --replace-version --version-code 2 --version-name 2.0 -M $m -S ../src/main/res -A update -I $fw -F update-unsigned.apk
apksigner sign --v4-signing-enabled false --ks update-sign.p12 --ks-pass pass:"$2" --out update.apk update-unsigned.apk
