#!/usr/bin/env bash
# Stand-in for the PEC provider: starts GreenMail (greenmail-standalone from Maven Central) on this
# machine with SMTPS on port 3465 and POP3S on port 3995, one user, and a TLS key of its own.
# Usage: stubs/greenmail.sh <folder> [email] [password]   (runs until stopped)
# FeTools runs against it with SERVER=localhost, PORT=3465 (send) or 3995 (read), USERNAME=<email>,
# and -Djavax.net.ssl.trustStore=<folder>/greenmail.p12 -Djavax.net.ssl.trustStorePassword=changeit
# so that SMTPS trusts the key.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
email=${2:-fatture@pec.local}
password=${3:-secret}
version=1.6.15

[ -f "$dir/greenmail-standalone-$version.jar" ] || mvn -q dependency:copy \
  -Dartifact=com.icegreen:greenmail-standalone:$version -DoutputDirectory="$dir"
[ -f "$dir/greenmail.p12" ] || keytool -genkeypair -keystore "$dir/greenmail.p12" -storetype PKCS12 \
  -storepass changeit -alias greenmail -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext san=dns:localhost,ip:127.0.0.1

exec java -Dgreenmail.setup.test.smtps -Dgreenmail.setup.test.pop3s -Dgreenmail.hostname=localhost \
  -Dgreenmail.users="${email%@*}:$password@${email#*@}" -Dgreenmail.users.login=email \
  -Dgreenmail.tls.keystore.file="$dir/greenmail.p12" -Dgreenmail.tls.keystore.password=changeit \
  -jar "$dir/greenmail-standalone-$version.jar"
