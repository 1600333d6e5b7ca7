#!/bin/sh
# Builds the program and runs its tests against a fresh database insights_test in MariaDB on this machine.
set -e
cd "$(dirname "$0")/.."
mariadb -uroot -h127.0.0.1 -e 'DROP DATABASE IF EXISTS insights_test'
./scripts/setup-db.sh insights_test
SPRING_DATASOURCE_URL=jdbc:mariadb://127.0.0.1:3306/insights_test mvn -B test
