#!/usr/bin/env bash
# Installs (apt) what is missing and starts the services the application uses on this machine:
# MariaDB (database belrilia_wcsp, user wcsp/wcsp), Redis, and the Elasticsearch node of stubs/elasticsearch on :9200.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)

missing=()
command -v mariadbd >/dev/null || missing+=(mariadb-server)
command -v redis-server >/dev/null || missing+=(redis-server)
command -v curl >/dev/null || missing+=(curl)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

wait_for() { # what, command...
    local what=$1; shift
    for _ in $(seq 1 120); do
        if "$@" >/dev/null 2>&1; then return 0; fi
        sleep 1
    done
    echo "$what did not start" >&2
    exit 1
}

if ! mysqladmin ping >/dev/null 2>&1; then
    install -d -o mysql -g mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    wait_for MariaDB mysqladmin ping
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS belrilia_wcsp;
CREATE USER IF NOT EXISTS 'wcsp'@'localhost' IDENTIFIED BY 'wcsp';
CREATE USER IF NOT EXISTS 'wcsp'@'127.0.0.1' IDENTIFIED BY 'wcsp';
GRANT ALL ON belrilia_wcsp.* TO 'wcsp'@'localhost';
GRANT ALL ON belrilia_wcsp.* TO 'wcsp'@'127.0.0.1';
SQL

if ! redis-cli ping >/dev/null 2>&1; then
    redis-server --daemonize yes --save "" --appendonly no >/dev/null
    wait_for Redis redis-cli ping
fi

if ! curl -sf http://localhost:9200 >/dev/null; then
    es=$root/stubs/elasticsearch
    mvn -q -B -f "$es/pom.xml" package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    mkdir -p "$root/data"
    nohup java -Xms512m -Xmx1g -cp "$es/target/classes:$(cat "$es/target/classpath.txt")" \
        cn.belrilia.elasticsearch.ElasticsearchNode "$root/data/elasticsearch" 9200 > "$root/data/elasticsearch.log" 2>&1 &
    wait_for Elasticsearch curl -sf http://localhost:9200/_cluster/health?wait_for_status=yellow
fi
echo "MariaDB, Redis and Elasticsearch are up"
