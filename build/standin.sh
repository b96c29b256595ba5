#!/bin/sh
# Makes what runs and tests need to reach the stand-in server (stubs/server): a self-signed
# keystore (target/standin.p12, also the JVM's trust store) and a hosts file (target/hosts) that
# maps every host in stubs/hosts.txt to the server's address ($1, default 127.0.0.1).
set -e
ip=${1:-127.0.0.1}
t=$(pwd)/target
mkdir -p "$t"
if [ ! -f "$t/standin.p12" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=dns:*.example,dns:*.service.example,dns:localhost" -storetype PKCS12 \
        -keystore "$t/standin.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
fi
{ echo "$ip localhost"; grep -v '^#' stubs/hosts.txt | sed "s/^/$ip /"; } > "$t/hosts"
