#!/usr/bin/env bash
# Starts the local backend stand-in (stubs/Backend.java) from a fresh copy of stubs/seed.properties.
#   bash stubs/start.sh [storeDir]   default storeDir: <repo>/target/stub-store
#   bash stubs/start.sh stop         stops the instance this script started
# Each start stops the previous instance (pid file), wipes and recreates the store dir, makes a TLS key
# and a trust store with keytool, starts the backend in the background on 127.0.0.1:80 and :443, waits
# until both answer and prints the trust store path. The app's JVM then needs:
#   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=<printed path>
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
root="$(dirname "$here")"
pid_file="${STUB_PID_FILE:-${TMPDIR:-/tmp}/rental-stub-backend.pid}"
keystore_pass="stub-keystore-pass"
truststore_pass="changeit"

stop() {
    [ -f "$pid_file" ] || return 0
    local pid
    pid="$(cat "$pid_file")"
    if [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q 'Backend\.java'; then
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -9 "$pid" 2>/dev/null || true
        echo "stopped backend stand-in (pid $pid)"
    fi
    rm -f "$pid_file"
}

if [ "${1:-}" = "stop" ]; then stop; exit 0; fi

store="${1:-$root/target/stub-store}"
case "$store" in /*) ;; *) store="$PWD/$store" ;; esac
case "$store" in /|"$root"|"$here") echo "refusing to use $store as store dir" >&2; exit 2 ;; esac

stop
rm -rf "$store"
mkdir -p "$store/tls"

keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=ws.rental.example, OU=Backend stand-in, O=Local tests" \
    -ext "SAN=dns:ws.rental.example,dns:upload.example,dns:service.example,dns:backend.example,dns:contracts.example,dns:rental-service.example,dns:backend-host.example,dns:localhost,ip:127.0.0.1" \
    -keystore "$store/tls/keystore.p12" -storetype PKCS12 \
    -storepass "$keystore_pass" -keypass "$keystore_pass" -noprompt 2>/dev/null
keytool -exportcert -rfc -alias stub -keystore "$store/tls/keystore.p12" -storepass "$keystore_pass" \
    -file "$store/tls/cert.pem" 2>/dev/null
keytool -importcert -alias stub -file "$store/tls/cert.pem" -keystore "$store/tls/truststore.p12" \
    -storetype PKCS12 -storepass "$truststore_pass" -noprompt >/dev/null 2>&1

rm -f "$pid_file"
# setsid -f: the backend gets its own session, so it outlives the caller; it writes its pid once both ports listen.
( cd "$root" && setsid -f nohup java -Djava.awt.headless=true \
    -Dstub.keystorePassword="$keystore_pass" -Dstub.pidFile="$pid_file" \
    "$here/Backend.java" "$store" "$here/seed.properties" \
    > "$store/backend.log" 2>&1 < /dev/null )

answers() { # $1 = url; true when the server gives any HTTP status
    local code
    code="$(curl -s -o /dev/null -w '%{http_code}' --max-time 2 --cacert "$store/tls/cert.pem" \
        --resolve ws.rental.example:443:127.0.0.1 --resolve ws.rental.example:80:127.0.0.1 "$1" || true)"
    [ -n "$code" ] && [ "$code" != "000" ]
}

for _ in $(seq 60); do
    if [ -s "$pid_file" ] && answers "http://ws.rental.example/" && answers "https://ws.rental.example/"; then
        echo "backend stand-in running (pid $(cat "$pid_file")), log: $store/backend.log"
        echo "trust store: $store/tls/truststore.p12 (PKCS12, password $truststore_pass)"
        echo "$store/tls/truststore.p12"
        exit 0
    fi
    if grep -qE '^(error: compilation failed|Exception in thread)' "$store/backend.log"; then break; fi
    sleep 0.5
done
echo "backend stand-in did not come up (30 s at most); end of $store/backend.log:" >&2
tail -n 20 "$store/backend.log" >&2 || true
stop
exit 1
