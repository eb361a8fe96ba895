#!/usr/bin/env bash
# Starts MariaDB, creates the user of src/main/resources/db.properties and loads the schema.
set -e
cd "$(dirname "$0")"
service mariadb start
mariadb -u root <<'SQL'
CREATE USER IF NOT EXISTS 'librarymanager'@'localhost' IDENTIFIED BY 'librarymanager';
GRANT ALL PRIVILEGES ON `qtag`.* TO 'librarymanager'@'localhost';
SQL
mariadb -u root < src/main/resources/schema.sql
