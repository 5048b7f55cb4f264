/*
 * Opens a fresh JDBC connection on every request through DriverManager, using a fixed URL and
 * property set, and keeps no pool or other shared state.
 */
package com.dorledex.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

final class DriverManagerConnectionFactory implements SqlConnectionFactory {

    private final String jdbcUrl;
    private final Properties properties;

    DriverManagerConnectionFactory(String jdbcUrl, Properties properties) {
        this.jdbcUrl = jdbcUrl;
        this.properties = properties;
    }

    @Override
    public Connection connection() throws SQLException {
        // Each call returns a new connection that this factory does not track, so the caller must
        // close it.
        return DriverManager.getConnection(jdbcUrl, properties);
    }

    /**
     * Nothing to release here, because no connections are held.
     */
    @Override
    public void close() {
    }
}
