#!/bin/bash
# Installs and starts MariaDB and Redis on 127.0.0.1 when they are missing, loads the schemas,
# then runs the tests; arguments go to mvn (-DskipTests only starts the services and builds).
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --port 6379
mysql -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('')"
mysql < stubs/game_db.sql
mysql < src/main/sql/gm_server.sql
mvn -B test "$@"
