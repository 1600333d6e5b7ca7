#!/bin/sh
# Builds the program and runs its tests against MariaDB on this machine.
set -e
cd "$(dirname "$0")/.."
./scripts/setup-db.sh
mvn -B test
