/*
 * Runs SQLExecutor in a child JVM and the static SQLStatement helpers in this JVM against the
 * database reached through URL, USER and PASSWORD. statement builds the numbered property block
 * for one query, holding type, connection string, credentials, alias, metric and query. The
 * executor test covers numeric, boolean and failing results, date offsets between paired
 * statements and the time since the last update. The helper test creates a table, fills it with
 * plain JDBC and checks the text, number, character and column-name forms of a result.
 */
package com.galnenix.introscope.database;

import static com.galnenix.Jobs.metric;
import static com.galnenix.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the MariaDB that .ci/run starts; -Ddb.url, -Ddb.user and -Ddb.password point
 * elsewhere.
 */
public class SqlJobsTest {

    /**
     * Each value falls back to its default when the system property is not set.
     */
    public static final String URL = System.getProperty("db.url", "localhost:3306/apm_events");
    public static final String USER = System.getProperty("db.user", "apm");
    public static final String PASSWORD = System.getProperty("db.password", "apm");

    @TempDir
    File dir;

    String statement(int x, String metric, String query) {
        return "statement." + x + ".type=mysql\nstatement." + x + ".connectionString=" + URL + "\nstatement." + x
                + ".username=" + USER + "\nstatement." + x + ".password=" + PASSWORD + "\nstatement." + x
                + ".alias=Events\nstatement." + x + ".metric=" + metric + "\nstatement." + x + ".query=" + query + "\n";
    }

    @Test
    void sqlExecutorReportsResultsOffsetsAndTimeSinceLastUpdate() throws Exception {
        File props = new File(dir, "sql.properties");
        // Statement 3 is left out, yet statements 4 to 6 are still read and reported.
        Files.writeString(props.toPath(), "agent.name=DB\n"
                + statement(0, "Count", "SELECT 42")
                + statement(1, "Flag", "SELECT 'true'")
                + statement(2, "Updated", "SELECT '2026-01-01 10:01:30'")
                + "statement.2.dateFormat=yyyy-MM-dd HH:mm:ss\nstatement.2.compareTo=statement.4\n"
                + "statement.2.difference=seconds\nstatement.2.getLastUpdate=true\n"
                + statement(4, "Started", "SELECT '2026-01-01 10:00:00'")
                + "statement.4.dateFormat=yyyy-MM-dd HH:mm:ss\nstatement.4.compareTo=statement.2\n"
                + statement(5, "Garbled", "SELECT 'soon'")
                + "statement.5.dateFormat=yyyy\nstatement.5.compareTo=statement.2\nstatement.5.getLastUpdate=true\n"
                + statement(6, "Broken", "SELECT FROM nowhere"));
        long updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-01 10:01:30").getTime();
        String out = run(dir, "-Dprops=" + props, "com.galnenix.introscope.database.SQLExecutor");

        assertTrue(out.contains(metric("DB|Events|Count:Result", 42)), out);
        assertTrue(out.contains("name=\"DB|Events|Count:Time (ms)\""), out);
        assertTrue(out.contains(metric("DB|Events|Count:Success", 1)), out);
        // The text 'true' is reported as 1.
        assertTrue(out.contains(metric("DB|Events|Flag:Result", 1)), out);
        // Updated is 90 s after Started: with difference=seconds it reports 90, while Started,
        // which has no difference setting, reports -90000 milliseconds.
        assertTrue(out.contains(metric("DB|Events|Updated:Offset in Seconds", 90)), out);
        assertTrue(out.contains(metric("DB|Events|Started:Offset in Milliseconds", -90000)), out);
        Matcher m = Pattern.compile("DB\\|Events\\|Updated:Time Since Last Update \\(Seconds\\)\" value=\"(\\d+)\"").matcher(out);
        assertTrue(m.find(), out);
        // The expected value is now minus the Updated time parsed with the same format in this
        // JVM's default time zone, in seconds; the 30 s tolerance covers start-up and query time.
        assertTrue(Math.abs(Long.parseLong(m.group(1)) - (System.currentTimeMillis() - updated) / 1000) < 30, out);
        // 'soon' does not parse as yyyy, so Garbled reports neither an offset nor a time since
        // update.
        assertTrue(!out.contains("Garbled:Offset") && !out.contains("Garbled:Time Since"), out);
        // A query that fails reports Result, Time and Success all as 0, on consecutive lines.
        assertTrue(out.contains(metric("DB|Events|Broken:Result", 0) + "\n" + metric("DB|Events|Broken:Time (ms)", 0)
                + "\n" + metric("DB|Events|Broken:Success", 0)), out);
    }

    @Test
    void sqlStatementHelpersReadAndWriteATable() throws Exception {
        // Dropping first lets the test run again on a database where the table is still present.
        SQLStatement.writeStatementToDb(URL, USER, PASSWORD, "DROP TABLE IF EXISTS helper_rows", "mysql");
        SQLStatement.writeStatementToDb(URL, USER, PASSWORD, "CREATE TABLE helper_rows (id INT, name VARCHAR(10))", "mysql");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + URL, USER, PASSWORD);
                PreparedStatement insert = c.prepareStatement("INSERT INTO helper_rows VALUES (?, ?)")) {
            insert.setInt(1, 1);
            // Row 1 gets a null name to show how a null value is rendered.
            insert.setString(2, null);
            insert.executeUpdate();
            insert.setInt(1, 2);
            insert.setString(2, "x");
            insert.executeUpdate();
        }

        // Values in a row are joined with ';' and rows with a newline, a null prints as null, and
        // there is no trailing newline.
        assertEquals("1;null\n2;x", SQLStatement.getDBResult(URL, USER, PASSWORD, "SELECT id, name FROM helper_rows ORDER BY id", "mysql"));
        assertEquals(2, SQLStatement.getDBResultAsInt(URL, USER, PASSWORD, "SELECT COUNT(*) FROM helper_rows", "mysql"));
        // A null first value read as an int gives 0.
        assertEquals(0, SQLStatement.getDBResultAsInt(URL, USER, PASSWORD, "SELECT name FROM helper_rows ORDER BY id LIMIT 1", "mysql"));
        // 'x' is the only name that is not null, so MAX(name) gives 'x'.
        assertEquals('x', SQLStatement.getDBResultAsChar(URL, USER, PASSWORD, "SELECT MAX(name) FROM helper_rows", "mysql"));
        // The server lists a closed connection for a moment longer, hence the pauses.
        String connections = "SELECT COUNT(*) FROM information_schema.PROCESSLIST";
        Thread.sleep(200);
        // open counts the server's connections before getDBColumns runs; the same count afterwards
        // shows that its connection was closed.
        int open = SQLStatement.getDBResultAsInt(URL, USER, PASSWORD, connections, "mysql");
        assertEquals("id;name", SQLStatement.getDBColumns(URL, USER, PASSWORD, "SELECT * FROM helper_rows", "mysql"));
        Thread.sleep(200);
        assertEquals(open, SQLStatement.getDBResultAsInt(URL, USER, PASSWORD, connections, "mysql"));
        // getDBCols returns the same column names as an array.
        assertArrayEquals(new String[] {"id", "name"}, SQLStatement.getDBCols(URL, USER, PASSWORD, "SELECT * FROM helper_rows", "mysql"));
    }
}
