#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it when it is not running,
# and makes the databases and the user that the tests and the example use on localhost.
# The tests' database ibps_test is made anew on each run; the example's is kept.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	service mariadb start >/dev/null
	for _ in $(seq 30); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb <<'SQL'
DROP DATABASE IF EXISTS ibps_test;
CREATE DATABASE ibps_test CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS ibps_example CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ibps'@'localhost' IDENTIFIED BY 'ibps';
GRANT ALL PRIVILEGES ON `ibps\_%`.* TO 'ibps'@'localhost';
SQL
