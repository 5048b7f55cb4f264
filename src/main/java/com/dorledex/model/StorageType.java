/*
 * Seven storage type constants, covering SQL databases and YAML and JSON files.
 */
package com.dorledex.model;

public enum StorageType {
    SQLITE,
    MYSQL,
    MARIADB,
    POSTGRESQL,
    H2,
    YAML,
    JSON
}
