/*
 * Supplies JDBC connections and releases their source when closed.
 */
package com.dorledex.storage;

import java.sql.Connection;
import java.sql.SQLException;

interface SqlConnectionFactory extends AutoCloseable {

    Connection connection() throws SQLException;

    /**
     * Narrows AutoCloseable.close so that it throws no checked exception.
     */
    @Override
    void close();
}
