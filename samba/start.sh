#!/bin/sh
# Local replacement of the practice's Windows share: Debian's Samba on loopback, run as root.
# Port 4455 requires SMB 3 encryption (shares praxis and read-only lesen); port 4456 has it off.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
base="$root/target/samba"

if ! command -v smbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y samba
fi
id anna >/dev/null 2>&1 || useradd --no-create-home --shell /usr/sbin/nologin anna

mkdir -p "$base/praxis" "$base/lesen"
chown anna "$base/praxis"

configure() {
    port=$1
    encrypt=$2
    shares=$3
    dir="$base/$port"
    mkdir -p "$dir/lock" "$dir/state" "$dir/cache" "$dir/private" "$dir/pid"
    cat > "$dir/smb.conf" <<EOF
[global]
    server role = standalone server
    smb ports = $port
    interfaces = lo
    bind interfaces only = yes
    map to guest = never
    server smb encrypt = $encrypt
    passdb backend = tdbsam:$base/passdb.tdb
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    private dir = $dir/private
    pid directory = $dir/pid
    ncalrpc dir = $dir/lock/ncalrpc
    log file = $dir/log
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = yes

[praxis]
    path = $base/praxis
    valid users = anna
    read only = no
$shares
EOF
}

configure 4455 required "
[lesen]
    path = $base/lesen
    valid users = anna
    read only = yes"
configure 4456 off ""

printf 'anna-test\nanna-test\n' | smbpasswd -c "$base/4455/smb.conf" -s -a anna >/dev/null

for port in 4455 4456; do
    for file in "$base/$port/pid/"*.pid; do
        [ -f "$file" ] || continue
        pid=$(cat "$file")
        if kill "$pid" 2>/dev/null; then
            while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
        fi
        rm -f "$file"
    done
    smbd -D -s "$base/$port/smb.conf"
done

# Return once both ports listen on loopback; fail if a daemon died instead.
for try in $(seq 100); do
    listening=0
    for port in 4455 4456; do
        for file in "$base/$port/pid/"*.pid; do
            if [ -f "$file" ] && ! kill -0 "$(cat "$file")" 2>/dev/null; then
                echo "smbd on port $port did not start; see $base/$port/log" >&2
                exit 1
            fi
        done
        hex=$(printf '%04X' "$port")
        if grep -q ":$hex 00000000:0000 0A" /proc/net/tcp /proc/net/tcp6 2>/dev/null; then
            listening=$((listening + 1))
        fi
    done
    [ "$listening" -eq 2 ] && exit 0
    sleep 0.2
done
echo "smbd did not listen on ports 4455 and 4456; see $base/*/log" >&2
exit 1
