/*
 * Stand-in for the REST client's model of the database settings sent with a generate request:
 * the JDBC driver (class and Maven coordinates), the connection string, a row limit and the login.
 */
package com.mileren.rest.client.java.model;

public class DbConfig {
    private String driverClass;
    private String mavenGroupId;
    private String mavenArtifactId;
    private String mavenVersion;
    private String connectionString;
    private Integer rowLimit;
    private String user;
    private String password;

    public String getDriverClass() {
        return driverClass;
    }

    public String getMavenGroupId() {
        return mavenGroupId;
    }

    public String getMavenArtifactId() {
        return mavenArtifactId;
    }

    public String getMavenVersion() {
        return mavenVersion;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public Integer getRowLimit() {
        return rowLimit;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
