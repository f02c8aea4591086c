#!/usr/bin/env bash
# Builds MC and runs its tests against the machine's MariaDB, PostgreSQL, RabbitMQ and Redis,
# after preparing what they need: a MariaDB user with a password, a Redis with a password on
# port 6380 and a three-node Redis cluster on ports 7001-7003.
set -euo pipefail
cd "$(dirname "$0")/.."

mysql -uroot -e "CREATE USER IF NOT EXISTS 'mc'@'127.0.0.1' IDENTIFIED BY 'mcpass';
    CREATE USER IF NOT EXISTS 'mc'@'localhost' IDENTIFIED BY 'mcpass';
    GRANT ALL ON *.* TO 'mc'@'127.0.0.1'; GRANT ALL ON *.* TO 'mc'@'localhost'; FLUSH PRIVILEGES;"

run=/tmp/mc-redis
if ! redis-cli -p 6380 -a redispw --no-auth-warning ping >/dev/null 2>&1; then
    mkdir -p "$run/6380"
    redis-server --port 6380 --bind 127.0.0.1 --requirepass redispw --save "" --appendonly no \
        --dir "$run/6380" --daemonize yes
fi
if ! redis-cli -p 7001 cluster info 2>/dev/null | grep -q cluster_state:ok; then
    for port in 7001 7002 7003; do
        redis-cli -p "$port" shutdown nosave >/dev/null 2>&1 || true
        rm -rf "${run:?}/$port" && mkdir -p "$run/$port"
        redis-server --port "$port" --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file "$run/$port/nodes.conf" \
            --save "" --appendonly no --dir "$run/$port" --daemonize yes
    done
    sleep 1
    redis-cli --cluster create 127.0.0.1:7001 127.0.0.1:7002 127.0.0.1:7003 --cluster-yes >/dev/null
    until redis-cli -p 7001 cluster info | grep -q cluster_state:ok; do sleep 1; done
fi

mvn -B test
