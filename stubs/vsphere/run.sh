#!/usr/bin/env bash
# Stand-in for an ESXi host, not part of the program: builds the vSphere simulator (main.go) and
# its HTTPS front (VSphereFront.java), makes the front's key once, starts both on 127.0.0.1 with
# the front on PORT, and stops both when it is stopped. The front is compiled against the
# project's dependencies in target/lib, which `mvn package` (or `mvn process-classes`) leaves.
#
# Usage: stubs/vsphere/run.sh PORT [USER PASSWORD]   (default login: user / pass)
set -eu
here=$(cd "$(dirname "$0")" && pwd)
lib=$here/../../target/lib
build=$here/build
port=$1
user=${2:-user}
password=${3:-pass}
keypass=vsphere-stand-in

mkdir -p "$build"
(cd "$here" && GOPATH=/usr/share/gocode GO111MODULE=off go build -o "$build/vsphere-sim" main.go)
javac -d "$build" -cp "$lib/*" "$here/VSphereFront.java"
if [ ! -f "$build/key.p12" ]; then
	keytool -genkeypair -alias vsphere -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 \
		-storetype PKCS12 -keystore "$build/key.p12" -storepass "$keypass" -keypass "$keypass" 2>/dev/null
fi

coproc SIM { exec "$build/vsphere-sim" "$user" "$password"; }
sim_pid=$SIM_PID
read -r address <&"${SIM[0]}"
java -cp "$lib/*:$build" VSphereFront "$port" "$address" "$build/key.p12" "$keypass" &
front_pid=$!
trap 'kill $sim_pid $front_pid 2>/dev/null' EXIT
trap 'exit 0' TERM INT
echo "ESXi stand-in on 127.0.0.1:$port (user $user)"
wait $front_pid
