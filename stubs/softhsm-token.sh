#!/usr/bin/env bash
# Stand-in for the smart card: makes a SoftHSM2 software token (Debian's softhsm2) in the folder
# it is given, with a user PIN and an RSA key beside a self-signed certificate.
# Usage: stubs/softhsm-token.sh <folder> [pin] [subject]
# Then run FeTools with SOFTHSM2_CONF=<folder>/softhsm2.conf and
# LIBRARY_PATH=/usr/lib/softhsm/libsofthsm2.so.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
pin=${2:-123456}
subject=${3:-CN=FeTools Test, O=Norvatec, C=IT}
lib=/usr/lib/softhsm/libsofthsm2.so

mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label FeTools --pin "$pin" --so-pin "so$pin" > /dev/null

printf 'name = SoftHSM\nlibrary = %s\nslotListIndex = 0\n' "$lib" > "$dir/pkcs11.cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" \
  -storepass "$pin" -alias firma -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 -dname "$subject"
echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
