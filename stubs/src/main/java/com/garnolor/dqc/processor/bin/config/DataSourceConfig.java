// Stand-in for the host platform's data source configuration bean of the runtime configuration.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.sql.DataSourceConfiguration;

public class DataSourceConfig {
    private String name;
    private String driverName;
    private String driverClass;
    private String url;
    private String user;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Converts this bean to the data source configuration of the SQL layer. */
    public DataSourceConfiguration toDataSourceConfiguration() {
        DataSourceConfiguration dsc = new DataSourceConfiguration();
        dsc.setName(name);
        dsc.setDriverName(driverName);
        dsc.setDriverClass(driverClass);
        dsc.setUrl(url);
        dsc.setUser(user);
        dsc.setPassword(password);
        return dsc;
    }
}
