CREATE DATABASE IF NOT EXISTS `qtag` CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS `qtag`.`vendor` (
    `id` BIGINT NOT NULL PRIMARY KEY,
    `name` VARCHAR(255),
    `description` TEXT,
    `image_url` VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS `qtag`.`scripttemplate` (
    `id` BIGINT NOT NULL PRIMARY KEY,
    `name` VARCHAR(255),
    `description` TEXT,
    `html` MEDIUMTEXT,
    `pre` MEDIUMTEXT,
    `script` MEDIUMTEXT,
    `post` MEDIUMTEXT,
    `location_id` BIGINT,
    `position_id` BIGINT,
    `location_detail` VARCHAR(1024),
    `image_url` VARCHAR(1024),
    `uses_doc_write` TINYINT,
    `async` TINYINT,
    `private` TINYINT,
    `version` VARCHAR(255),
    `sources_location` VARCHAR(1024),
    `master_sources_location` VARCHAR(1024),
    `url` VARCHAR(1024),
    `upgradeable` TINYINT DEFAULT 1,
    `revision` VARCHAR(32),
    `category_id` BIGINT,
    `vendor_id` BIGINT
);

CREATE TABLE IF NOT EXISTS `qtag`.`param` (
    `id` BIGINT NOT NULL PRIMARY KEY,
    `name` VARCHAR(255),
    `description` TEXT,
    `token` VARCHAR(255),
    `has_default_value` TINYINT,
    `universalvar_id` BIGINT,
    `scripttemplate_id` BIGINT,
    `sources_location` VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS `qtag`.`universalvar` (
    `id` BIGINT NOT NULL PRIMARY KEY,
    `name` VARCHAR(255),
    `js_name` VARCHAR(255),
    `description` TEXT
);
