#!/usr/bin/env bash
# Builds the app with Maven and runs it under Robolectric.
#   tools/build.sh test    compile, then run every test
#   tools/build.sh start   compile, then start the app in its host (see README.md)
# Further arguments go to Maven, e.g. -Dtest=ActivationTest.
# Needs: JDK 17, Maven, python3, and Debian's aapt, android-framework-res and mosquitto (.ci/run installs them).
set -euo pipefail
cd "$(dirname "$0")/.."
B=.build
mkdir -p $B

# 1. Libraries: the published AARs turned into plain jars in the file repository $B/repo (tools/flatten.py).
stamp=$(cat tools/deps.xml tools/flatten.py | sha1sum | cut -c1-12)
if [ "$(cat $B/repo.stamp 2>/dev/null)" != "$stamp" ]; then
  mvn -q -f tools/deps.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -Dverbose -DoutputFile="$PWD/$B/tree.txt"
  python3 tools/flatten.py plan $B
  mvn -q -f $B/fetch.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$PWD/$B/files" -Dmdep.prependGroupId=true
  python3 tools/flatten.py install $B
  echo "$stamp" > $B/repo.stamp
fi

# 2. The backend stand-in's own certificate (stubs/), and a trust store holding only it for the app's JVM.
if [ ! -f $B/tls/trust.p12 ]; then
  mkdir -p $B/tls
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 -storepass changeit \
    -dname CN=stub -keystore $B/tls/server.p12 \
    -ext SAN=dns:api.device-service.example,dns:api.registry.example,dns:api.vietqr.io,dns:img.vietqr.io 2>/dev/null
  keytool -exportcert -alias stub -storepass changeit -keystore $B/tls/server.p12 -file $B/tls/stub.crt 2>/dev/null
  keytool -importcert -noprompt -alias stub -storetype PKCS12 -storepass changeit -keystore $B/tls/trust.p12 \
    -file $B/tls/stub.crt 2>/dev/null
fi

# 3. Resources: the app's and every library's res/ compiled together by aapt; assets stored uncompressed
#    (assets.openFd needs that; aapt refuses the non-ASCII asset names, so they are added here).
rm -rf $B/gen && mkdir -p $B/gen
libs=() packages=()
while read -r dir pkg; do libs+=(-S "$dir"); packages+=("$pkg"); done < $B/aapt-libs.txt
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${libs[@]}" -0 '' \
  -J $B/gen --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $B/resources.ap_
python3 - "$B/resources.ap_" src/main/assets <<'EOF'
import os, sys, zipfile
with zipfile.ZipFile(sys.argv[1], "a", zipfile.ZIP_STORED) as z:
    for root, _, files in os.walk(sys.argv[2]):
        for f in sorted(files):
            path = os.path.join(root, f)
            z.write(path, "assets/" + os.path.relpath(path, sys.argv[2]))
EOF
# Debian's aapt writes one R.java for all packages; each library package gets its copy.
for pkg in "${packages[@]}"; do
  mkdir -p "$B/gen/r/${pkg//.//}"
  sed "s/^package .*;/package $pkg;/" $B/gen/R.java > "$B/gen/r/${pkg//.//}/R.java"
done
rm $B/gen/R.java

case "${1:-test}" in
  test) mvn -q test "${@:2}" ;;
  start)
    mvn -q test -Dtest=AppStart "${@:2}"
    echo "The app ran in Robolectric; screens and their texts:"
    ls -1 "$PWD"/$B/start/* ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
