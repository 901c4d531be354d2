/*
 * Holds one configured query with its connection settings and per-run state, and provides static
 * helpers that run SQL through an SQLConnection and turn the results into text, an int, a char or
 * column names. Sentinel values carry meaning: compareTo of -1 means no comparison, and lastUpdate
 * of -1 means no last-update time was requested, while 0 means one was requested but not yet
 * parsed. The overloads that take connection details open their own SQLConnection and close it.
 * The overloads that take a connection work on one the caller supplies.
 */
package com.galnenix.introscope.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

public class SQLStatement{
    public String type, alias, connectionString, user, password,
            query, metric;
    /**
     * Null until setSdf is called; hasSdf tests this to decide whether results are parsed as
     * dates.
     */
    public SimpleDateFormat sdf = null;
    public int compareTo = -1;
    public String result;
    public String difference;
    public long lastUpdate = -1;

    public static void main(String[] args) throws SQLException {
        // Prints the text form of all rows returned by a sample query.
        System.out.println(getDBResult("db.example:3306/apm_events", "admin", "<password>", "SELECT * FROM piccaso_tickets", "mysql"));
    }

    public long getLastUpdate(){
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate){
        this.lastUpdate = lastUpdate;
    }

    public String getAlias(){
        return alias;
    }

    public void setAlias(String alias){
        this.alias = alias;
    }
    public String getDifference(){
        return difference;
    }
     public void setDifference(String difference){
        this.difference = difference;
    }
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
    public SimpleDateFormat getSdf(){
        return sdf;
    }
    /**
     * The SimpleDateFormat constructor throws IllegalArgumentException for an invalid pattern.
     */
    public void setSdf(String format){
        sdf = new SimpleDateFormat(format);
    }
    public boolean hasSdf(){
        if(sdf != null)
            return true;
        return false;
    }
    public int getCompareTo() {
        return compareTo;
    }

    public void setCompareTo(int compareTo) {
        this.compareTo = compareTo;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString){
        this.connectionString = connectionString;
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

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public static String getDBResult(String url, String user, String password, String query, String type) throws SQLException{
        SQLConnection conn = new SQLConnection(url, user, password, type);
        return getDBResult(conn, query);
    }

    /**
     * Get all rows of the result; columns separated by ";", rows by newlines.
     * Closes the connection.
     */
    public static String getDBResult(SQLConnection conn, String query) throws SQLException{
        // JDBC columns are numbered from 1, so the loop below runs from 1 to count.
        ResultSet results = conn.executeQuery(query);
        ResultSetMetaData rsmd = results.getMetaData();
        int count = rsmd.getColumnCount();

        StringBuilder builder = new StringBuilder();
        while(results.next())
            for(int x=1;x<=count;x++){
                // A null column value is appended as the text "null", which getDBResultAsInt later
                // detects.
                builder.append(results.getString(x));
                if(x<count) builder.append(";"); else builder.append("\n"); //Row terminator
            }
        results.close();
        // This closes the caller's connection too, so the connection cannot be reused after this
        // call.
        conn.close();
        String result = builder.toString();
        if(null!=result && !result.isEmpty()){
            // Cuts the final row terminator. Example: two rows of two columns build "a;b\nc;d\n"
            // and return "a;b\nc;d". Zero rows return "".
            result = result.substring(0, result.lastIndexOf("\n"));
            return result;
        } else
            return "";
    }

    //DB methods
    public static int getDBResultAsInt(SQLConnection conn, String query) throws SQLException{
        String result = getDBResult(conn, query);
        if(result == null || result.isEmpty())
            return 0;
        // Any "null" text from a null column, in any case, yields 0 instead of a parse error.
        if(result.toUpperCase().contains("NULL"))
            return 0;
        // Expects a single value: a result with two columns, such as "1;2", or with more than one
        // row makes parseInt throw NumberFormatException.
        return Integer.parseInt(result);
    }

    public static int getDBResultAsInt(String url, String user, String password, String query, String type) throws SQLException{
        SQLConnection conn = new SQLConnection(url, user, password, type);
        int x = getDBResultAsInt(conn, query);
        conn.close();
        return x;
    }

    public static char getDBResultAsChar(SQLConnection conn, String query) throws SQLException{
        // Takes the first character of the first column of the first row. An empty result makes
        // charAt throw StringIndexOutOfBoundsException.
        return getDBResult(conn, query).charAt(0);
    }

    public static char getDBResultAsChar(String url, String user, String password, String query, String type) throws SQLException{
        SQLConnection conn = new SQLConnection(url, user, password, type);
        char c = getDBResult(conn, query).charAt(0);
        conn.close();
        return c;
    }

    public static void writeStatementToDb(SQLConnection conn, String statement) throws SQLException{
        // Runs the statement for its effect and discards the update count. The caller's connection
        // is left open.
        conn.executeUpdate(statement);
    }

    public static void writeStatementToDb(String url, String user, String password, String statement, String type) throws SQLException{
        SQLConnection conn = new SQLConnection(url, user, password, type);
        conn.executeUpdate(statement);
        conn.close();
    }

    //Getting database column names
    /**
     * Get semicolon-separated Database Columns
     */
    public static String getDBColumns(String url, String user, String password, String query, String type) throws SQLException{
        SQLConnection conn = new SQLConnection(url, user, password, type);
        String columns = getDBColumns(conn, query);
        conn.close();
        return columns;
    }
    /**
     * Get the query's column names as an array.
     */
    public static String[] getDBCols(String url, String user, String password, String query, String type) throws SQLException{
        SQLConnection conn = new SQLConnection(url, user, password, type);
        // Splitting "" gives a one-element array holding an empty string, not an empty array.
        String[] split = getDBColumns(conn, query).split(";");
        conn.close();
        return split;
    }
    /**
     * Get the query's column names as an array.
     */
    public static String[] getDBCols(SQLConnection conn, String query) throws SQLException{
        return getDBColumns(conn, query).split(";");
    }

    /**
     * Get semicolon-separated Database Columns
     */
    public static String getDBColumns(SQLConnection conn, String query) throws SQLException{
        //run query
        ResultSet results = conn.executeQuery(query);
        //get data
        ResultSetMetaData rsmd = results.getMetaData();
        //get column count
        int count = rsmd.getColumnCount();
        //build string
        StringBuilder builder = new StringBuilder();
        // Only the metadata is read, so no rows are fetched. Unlike getDBResult, this closes the
        // result set but leaves the connection open.
        for(int x=1;x<=count;x++){
            builder.append(rsmd.getColumnName(x));
            if(x<count) builder.append(";");
        }
        results.close();
        String result = builder.toString();
        if(null != result && !result.isEmpty())
            return result;
        else
            return "";
    }
}
