/*
 * Creates a HikariCP pool entirely through reflection, loading its classes from a supplied class
 * loader. The constructor fills a HikariConfig, builds the data source from it and caches the two
 * methods needed later. connection and close then invoke those methods on the stored data source.
 */
package com.dorledex.storage;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

final class HikariConnectionFactory implements SqlConnectionFactory {

    private final Object dataSource;
    private final Method getConnection;
    private final Method close;

    HikariConnectionFactory(ClassLoader classLoader, String jdbcUrl, String driverClassName, Properties properties,
                            int maximumPoolSize, int minimumIdle, long connectionTimeout, long idleTimeout,
                            long maximumLifetime) throws ReflectiveOperationException {
        // Loading through classLoader lets HikariCP come from the external library jars; a missing
        // class throws ClassNotFoundException to the caller.
        Class<?> configType = Class.forName("com.zaxxer.hikari.HikariConfig", true, classLoader);
        Object config = configType.getConstructor().newInstance();
        configType.getMethod("setJdbcUrl", String.class).invoke(config, jdbcUrl);
        configType.getMethod("setDriverClassName", String.class).invoke(config, driverClassName);
        configType.getMethod("setMaximumPoolSize", int.class).invoke(config, maximumPoolSize);
        configType.getMethod("setMinimumIdle", int.class).invoke(config, minimumIdle);
        configType.getMethod("setConnectionTimeout", long.class).invoke(config, connectionTimeout);
        configType.getMethod("setIdleTimeout", long.class).invoke(config, idleTimeout);
        configType.getMethod("setMaxLifetime", long.class).invoke(config, maximumLifetime);
        // Each string-valued property is forwarded as a driver data source property;
        // stringPropertyNames skips entries whose key or value is not a String.
        for (String name : properties.stringPropertyNames()) {
            configType.getMethod("addDataSourceProperty", String.class, Object.class)
                    .invoke(config, name, properties.getProperty(name));
        }
        Class<?> dataSourceType = Class.forName("com.zaxxer.hikari.HikariDataSource", true, classLoader);
        dataSource = dataSourceType.getConstructor(configType).newInstance(config);
        getConnection = dataSourceType.getMethod("getConnection");
        close = dataSourceType.getMethod("close");
    }

    @Override
    public Connection connection() throws SQLException {
        try {
            return (Connection) getConnection.invoke(dataSource);
        } catch (ReflectiveOperationException exception) {
            // Pool errors such as a timeout arrive wrapped in InvocationTargetException, which
            // becomes the cause of this SQLException.
            throw new SQLException("Could not obtain Hikari connection.", exception);
        }
    }

    @Override
    public void close() {
        try {
            // Reflection failures while closing are swallowed, so shutdown continues.
            close.invoke(dataSource);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
