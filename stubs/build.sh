#!/bin/sh
# Builds the Linux stand-ins for the J2534 hosts into target/stubs (gcc and a JDK; nothing
# prebuilt is committed, as CI runs on Arm or x86):
#   libpassthru.so               the J2534 adapter (stubs/passthru)
#   libAdvapi32.so               the registry calls (stubs/registry), found on jna.library.path
#   passthru32.dll               a 32-bit driver as the program sees it: only a PE header
#                                (machine x86), so the program sends it through the bridge
#   registry.txt                 the registry they serve, listing libpassthru.so and passthru32.dll
#   bridge/, bridge.classpath    the bridge stand-in (stubs/bridge), after mvn package
# The bridge stand-in is compiled against, and runs on, $TXSD_CLASSPATH when set, else
# target/classes:target/lib/* (mvn dependency:copy-dependencies ... -DoutputDirectory=target/lib).
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$stubs")
out=$root/target/stubs
mkdir -p "$out"

# Rebuilt only when the source is newer, so a library a running JVM has loaded is left alone.
library() {
    if [ ! "$out/$1" -nt "$2" ]; then
        gcc -std=gnu11 -O2 -Wall -Wextra -shared -fPIC -o "$out/$1" "$2" -ldl -lpthread
    fi
}
library libpassthru.so "$stubs/passthru/passthru.c"
library libAdvapi32.so "$stubs/registry/advapi32.c"

cat > "$out/registry.txt" <<REG
# Stand-in registry (HKEY_LOCAL_MACHINE), written by stubs/build.sh; see stubs/registry/advapi32.c.
[SOFTWARE\\PassThruSupport.04.04\\TXSD-Standin]
Name=TXSD J2534 stand-in
Vendor=TXSD stand-in
FunctionLibrary=$out/libpassthru.so
CAN=dword:1
ISO15765=dword:1
J1850VPW=dword:0
# A 32-bit driver: the bridge stand-in loads StandInLibrary in its place.
[SOFTWARE\\WOW6432Node\\PassThruSupport.04.04\\TXSD-Standin32]
Name=TXSD J2534 stand-in (32-bit)
Vendor=TXSD stand-in
FunctionLibrary=$out/passthru32.dll
StandInLibrary=$out/libpassthru.so
CAN=dword:1
ISO15765=dword:1
REG
# "MZ", the PE offset 0x40 at 0x3C, then "PE\0\0" and the machine 0x14C (x86).
{ printf 'MZ'; head -c 58 /dev/zero; printf '\100\0\0\0PE\0\0\114\001'; } > "$out/passthru32.dll"

classpath=${TXSD_CLASSPATH:-}
if [ -z "$classpath" ] && [ -d "$root/target/lib" ]; then classpath="$root/target/classes:$root/target/lib/*"; fi
if [ "$classpath" ] && [ -d "$root/target/classes/com/talvitia/desktop/protocol" ]; then
    printf '%s\n' "$classpath" > "$out/bridge.classpath"
    mkdir -p "$out/bridge"
    javac -nowarn -d "$out/bridge" -cp "$classpath" "$stubs/bridge/BridgeStandIn.java"
else
    echo "stubs/build.sh: bridge stand-in skipped; it needs target/classes, and target/lib or TXSD_CLASSPATH"
fi
