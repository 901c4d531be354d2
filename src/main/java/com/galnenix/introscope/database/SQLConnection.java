package com.galnenix.introscope.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A JDBC connection to "jdbc:" + type + "://" + url, e.g. type "mysql" and url
 * "db.example:3306/apm_events".
 */
public class SQLConnection {

    private Connection connection;

    public SQLConnection(String url, String user, String password, String type) throws SQLException {
        connection = DriverManager.getConnection("jdbc:" + type + "://" + url, user, password);
    }

    /**
     * The result set stays open until it or the connection is closed.
     */
    public ResultSet executeQuery(String query) throws SQLException {
        return connection.createStatement().executeQuery(query);
    }

    public int executeUpdate(String statement) throws SQLException {
        return connection.createStatement().executeUpdate(statement);
    }

    /**
     * Closing an already closed connection does nothing.
     */
    public void close() throws SQLException {
        connection.close();
    }
}
