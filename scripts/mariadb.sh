#!/usr/bin/env bash
# Install (if missing), start (if not running) and prepare MariaDB for soar.
# Runs as root on Debian 12. Idempotent.
set -euo pipefail

DB=soar
DB_USER=soar
DB_PASS=soar

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

ping_db() { mariadb-admin ping >/dev/null 2>&1; }

if ! ping_db; then
  if ! service mariadb start; then
    echo "service mariadb start failed, trying mysqld_safe" >&2
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    nohup mysqld_safe >/var/log/mysqld_safe.out 2>&1 &
  fi
  for _ in $(seq 1 60); do
    ping_db && break
    sleep 1
  done
  if ! ping_db; then
    echo "MariaDB did not come up within 60s" >&2
    exit 1
  fi
fi

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`${DB}\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASS}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASS}';
ALTER USER '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASS}';
ALTER USER '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASS}';
GRANT ALL PRIVILEGES ON \`${DB}\`.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON \`${DB}\`.* TO '${DB_USER}'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

mariadb -u"${DB_USER}" -p"${DB_PASS}" -h127.0.0.1 "${DB}" -e 'SELECT 1' >/dev/null
echo "MariaDB ready: database ${DB}, user ${DB_USER}"
