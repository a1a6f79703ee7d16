#!/usr/bin/env bash
# Starts the driver on this machine with the stand-ins of its two hosts: the Windows certificate
# store (stubs.mscapi.WindowsStoreProvider) and the USB token (a SoftHSM2 token), both holding a
# test PKI made afresh in target/stub-run/pki. Needs `mvn -B package` first. Arguments go to the
# program, e.g. --etoken.server.url=https://localhost:8443.
set -euo pipefail
cd "$(dirname "$0")/.."
pki=$PWD/target/stub-run/pki
java -cp "target/test-classes:$(cat target/test-classpath.txt)" stubs.pki.TestPki "$pki"
stubs/softhsm-token.sh "$pki"
javac -d target/stub-run/mscapi stubs/java/stubs/mscapi/WindowsStoreProvider.java
export SOFTHSM2_CONF=$pki/softhsm2.conf
exec java -Xbootclasspath/a:target/stub-run/mscapi -Djava.security.properties=stubs/mscapi.security \
  -Dmscapi.store="$pki/store.p12" -jar target/bj-etoken-driver.jar "$@"
