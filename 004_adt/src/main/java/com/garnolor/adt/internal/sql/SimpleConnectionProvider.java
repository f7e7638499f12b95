/*
 * Opens a direct JDBC connection by creating an instance of the configured driver class through
 * reflection and passing user and password as connection properties to Driver.connect. Each call
 * creates a new driver instance and a new connection, with no pooling.
 */
package com.garnolor.adt.internal.sql;

import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.ReflectionUtil;
import com.garnolor.dqc.processor.bin.config.DataSourceConfig;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public class SimpleConnectionProvider {

    private SimpleConnectionProvider() {
    }

    private static final String PROP_USER = "user";
    private static final String PROP_PASSWD = "password";


    public static Connection getConnection(DataSourceConfig connInfo) throws SQLException, ReflectionException {
        Driver d = (Driver) ReflectionUtil.createClassInstance(connInfo.getDriverClass(), Driver.class, ReflectionUtil.getClassLoader());
        Properties p = new Properties();
        // Properties is a Hashtable, so a null user or password makes put throw
        // NullPointerException.
        p.put(PROP_USER, connInfo.getUser());
        p.put(PROP_PASSWD, connInfo.getPassword());

        Connection c = d.connect(connInfo.getUrl(), p);
        // Driver.connect returns null when the driver does not accept the URL, so that case
        // becomes an exception rather than a null return.
        if (c == null) {
            throw new IllegalStateException("Unable to create connection - null returned - possibly wrong user/id combination?");
        }
        return c;
    }
}
