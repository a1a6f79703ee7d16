#!/usr/bin/env bash
# Stand-in for the user's PKCS#11 USB token: a SoftHSM2 token (Debian's softhsm2, a real module)
# holding the HIGH key and certificate that stubs.pki.TestPki wrote into <dir>.
# Usage: stubs/softhsm-token.sh <dir> [user-pin]
# Writes <dir>/softhsm2.conf; export SOFTHSM2_CONF=<dir>/softhsm2.conf before starting the program.
set -euo pipefail
dir=$(cd "$1" && pwd)
pin=${2:-1234}
module=/usr/lib/softhsm/libsofthsm2.so

rm -rf "$dir/tokens" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"

softhsm2-util --init-token --free --label "BJ eToken" --pin "$pin" --so-pin 12345678 >/dev/null
pkcs11-tool --module "$module" --token-label "BJ eToken" --login --pin "$pin" \
  --write-object "$dir/high.key.der" --type privkey --id 01 --label high >/dev/null
pkcs11-tool --module "$module" --token-label "BJ eToken" --login --pin "$pin" \
  --write-object "$dir/high.crt.der" --type cert --id 01 --label high >/dev/null
echo "SoftHSM2 token ready: SOFTHSM2_CONF=$SOFTHSM2_CONF"
