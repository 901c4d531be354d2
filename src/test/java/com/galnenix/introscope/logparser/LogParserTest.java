/*
 * Tests three parts of the log parsing code. EMLogParser turns command-line user sessions in a
 * manager log into entries. The LogParser process counts newly written matching lines and sends
 * the counts to a socket, played here by a loopback ServerSocket. LogParser's static fields and
 * its loadProps and increment calls roll the log file name by date. The third test sets those
 * static fields directly, so it depends on them being shared state.
 */
package com.galnenix.introscope.logparser;

import static com.galnenix.Jobs.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnenix.Jobs;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogParserTest {

    @TempDir
    File dir;

    @Test
    void emLogParserFindsCommandLineUsersAndTheirCommands() throws Exception {
        String connect = "2026-12-18 10:00:00,000 EST [INFO] [Manager] Command Line Work Station User \"%s\" connected"
                + " successfully from Address=%s, Type=socket\n";
        String command = "2026-12-18 10:00:01,000 EST [INFO] [Manager.CLW] Execute command: %s\n";
        String other = "2026-12-18 10:00:01,000 EST [INFO] [Manager] Other work\n";
        File log = new File(dir, "EMService.log");
        // Four sessions: the first is followed directly by a command, and the second by an
        // unrelated line and then a command. The third has only unrelated lines before the next
        // connect, and the last ends the file. The asserts expect a command to be found past an
        // unrelated line, and UNKNOWN where none appears before the next connect or the end of the
        // file.
        Files.writeString(log.toPath(), String.format(connect, "alice", "/10.0.0.1:5001") + String.format(command, "list agents")
                + String.format(connect, "bob", "/10.0.0.2:5001") + other + String.format(command, "get historical data")
                + String.format(connect, "carol", "/10.0.0.3:5001") + other + other
                + String.format(connect, "dave", "/10.0.0.4:5001"));

        ArrayList<CLWEntry> entries = EMLogParser.getCLWEntries(log.getPath());

        assertEquals(4, entries.size());
        CLWEntry alice = entries.get(0);
        // The time is expected to keep its zone, and the address to keep its leading slash and
        // port.
        assertEquals("2026-12-18 10:00:00,000 EST,alice,list agents,/10.0.0.1:5001",
                alice.getTime() + "," + alice.getUser() + "," + alice.getCommand() + "," + alice.getAddress());
        assertEquals("get historical data", entries.get(1).getCommand());
        assertEquals("UNKNOWN", entries.get(2).getCommand());
        assertEquals("UNKNOWN", entries.get(3).getCommand());
    }

    @Test
    void logParserCountsNewLinesAndSendsTheCountsToThePort() throws Exception {
        File log = new File(dir, "app.log");
        // This line exists before the parser starts and must not be counted: with it, Errors would
        // be 3 instead of the expected 2.
        Files.writeString(log.toPath(), "ERROR before the start\n");
        File props = new File(dir, "texts.properties");
        Files.writeString(props.toPath(), "Errors=ERROR\nWarnings=WARN\nexclusion=IGNORE\n");
        try (ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Each accept waits at most 40 seconds, so a parser that never connects fails the test
            // instead of hanging it.
            agent.setSoTimeout(40000);
            Process parser = Jobs.start(dir, Map.of(), "com.galnenix.introscope.logparser.LogParser", "log=" + log,
                    "props=" + props, "delay=1", "port=" + agent.getLocalPort());
            try {
                // The first report is read before any lines are appended. read returns one whole
                // connection's text, so each connection counts as one report.
                StringBuilder received = new StringBuilder(read(agent));
                Thread.sleep(2000);
                // Three ERROR lines are appended, but the one containing IGNORE matches the
                // exclusion, giving Errors 2. The one WARN line gives Warnings 1, and INFO matches
                // no rule.
                Files.writeString(log.toPath(), "ERROR one\nWARN two\nERROR three\nINFO four\nERROR IGNORE five\n", StandardOpenOption.APPEND);
                // Reports may arrive before the appended lines are picked up, so up to four more
                // are read until one contains the Warnings count.
                for (int reports = 0; reports < 4 && !received.toString().contains(metric("Warnings", 1)); reports++) {
                    received.append(read(agent));
                }
                assertTrue(received.toString().contains(metric("Errors", 2) + "\n" + metric("Warnings", 1)), received.toString());
            } finally {
                // The started process is ended here even when an assertion fails.
                parser.destroy();
            }
        }
    }

    /**
     * Accepts one connection and reads until the sender closes it. The added newline keeps reports
     * separate when they are concatenated.
     */
    String read(ServerSocket agent) throws Exception {
        try (Socket socket = agent.accept()) {
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8) + "\n";
        }
    }

    @Test
    void incrementMovesToTheNextDaysAndHoursLog() throws Exception {
        File props = new File(dir, "texts.properties");
        Files.writeString(props.toPath(), "Errors=ERROR\n");
        // Runs once with a daily pattern and once with an hourly one.
        for (String[] rule : new String[][] {{"yyyyMMdd", "day"}, {"yyyyMMddHH", "hour"}}) {
            SimpleDateFormat sdf = new SimpleDateFormat(rule[0]);
            // gc and currentDate are static, so both are reset to now in each round before
            // loadProps replaces the pattern in the log name with currentDate formatted by that
            // pattern.
            LogParser.gc = new GregorianCalendar();
            LogParser.currentDate = LogParser.gc.getTime();
            // The expected name after increment is computed separately, one day or one hour ahead
            // depending on the rule.
            Calendar next = new GregorianCalendar();
            next.add(rule[1].equals("day") ? Calendar.DATE : Calendar.HOUR_OF_DAY, 1);

            LogParser.loadProps(new String[] {"pattern=" + rule[0], "log=" + dir + "/app_" + rule[0] + ".log",
                    "increment=" + rule[1], "props=" + props});
            assertEquals(dir + "/app_" + sdf.format(LogParser.currentDate) + ".log", LogParser.log);
            LogParser.increment();
            assertEquals(dir + "/app_" + sdf.format(next.getTime()) + ".log", LogParser.log);
        }
    }
}
