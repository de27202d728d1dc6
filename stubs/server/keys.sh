#!/bin/sh
# Makes the replacement server's self-signed certificate, for every name in stubs/hosts, and a
# trust store that holds it, unless target/ has them already.
set -e
cd "$(dirname "$0")/../.."
[ -f target/server.p12 ] && [ -f target/truststore.p12 ] && exit 0
mkdir -p target
san=$(grep -v '^#' stubs/hosts | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' | sed 's/,$//')
rm -f target/server.p12 target/truststore.p12 target/server.cer
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=together \
	-ext "SAN=$san" -keystore target/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore target/server.p12 -storepass changeit -file target/server.cer
keytool -importcert -noprompt -alias server -file target/server.cer -keystore target/truststore.p12 \
	-storetype PKCS12 -storepass changeit
