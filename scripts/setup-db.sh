#!/bin/sh
# Creates the MariaDB database and schema on this machine, and a licence signing key for local runs.
set -e
cd "$(dirname "$0")/.."
mariadb -uroot -h127.0.0.1 -e 'CREATE DATABASE IF NOT EXISTS insights'
mariadb -uroot -h127.0.0.1 insights < src/main/resources/db/schema.sql
[ -f license-private-key.pem ] || openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out license-private-key.pem
