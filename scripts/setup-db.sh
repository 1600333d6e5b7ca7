#!/bin/sh
# Creates the MariaDB database (default insights) and schema on this machine, and a licence signing key for local runs.
set -e
cd "$(dirname "$0")/.."
DB=${1:-insights}
mariadb -uroot -h127.0.0.1 -e "CREATE DATABASE IF NOT EXISTS $DB"
mariadb -uroot -h127.0.0.1 "$DB" < src/main/resources/db/schema.sql
[ -f license-private-key.pem ] || openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out license-private-key.pem
