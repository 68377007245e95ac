#!/bin/bash
# Installs and starts MariaDB (Debian's packages), creates the database DbConnection.DEFAULT_DB ("apemap")
# from src/main/resources/onyx/db/schema.sql and the users the legacy jobs use:
#   onyx/onyx           for  -srv onyx@onyx@localhost@apemap
#   trailviewuser       with the password that `legacy weblic` hard-codes
# Idempotent; run as root, no stdin.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q mariadb-server mariadb-client
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || service mysql start >/dev/null 2>&1 || true
	if ! mariadb-admin ping --silent >/dev/null 2>&1; then
		mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
		(mysqld_safe >/dev/null 2>&1 &)
	fi
	for i in $(seq 1 60); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb-admin ping --silent >/dev/null

mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS apemap"
mariadb -uroot apemap < src/main/resources/onyx/db/schema.sql
mariadb -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'onyx'@'localhost' IDENTIFIED BY 'onyx';
CREATE USER IF NOT EXISTS 'trailviewuser'@'localhost' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL PRIVILEGES ON apemap.* TO 'onyx'@'localhost';
GRANT ALL PRIVILEGES ON apemap.* TO 'trailviewuser'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready: database apemap, users onyx and trailviewuser"
