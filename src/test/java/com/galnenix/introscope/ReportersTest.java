/*
 * Runs each reporter class in its own JVM through Jobs.run, with the temporary directory as
 * working directory, and searches what it prints for metric lines built by Jobs.metric. The tests
 * cover numbers parsed from command output, commands listed in a properties file, directory sizes,
 * the age of the newest log file and socket timing. The last test instead calls WilyMetricReporter
 * in this JVM and reads the line it writes to a local server socket.
 */
package com.galnenix.introscope;

import static com.galnenix.Jobs.metric;
import static com.galnenix.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportersTest {

    @TempDir
    File dir;

    static final String CLASS = "com.galnenix.introscope.";

    @Test
    void commandLineReporterReportsACommandsNumber() throws Exception {
        String out = run(dir, CLASS + "CommandLineReporter", "Disk:Used", "echo 42");
        assertTrue(out.contains(metric("Disk:Used", 42)), out);
    }

    @Test
    void commandLineReporterRunsEachCommandOfItsProperties() throws Exception {
        File props = new File(dir, "commands.properties");
        // In a properties key \: escapes the colon, so the keys load as Files:Count and so on;
        // true prints nothing, and echo none prints text.
        Files.writeString(props.toPath(), "Files\\:Count=echo 7\nSilent\\:Count=true\n"
                + "Text\\:Count=echo none\nPadded\\:Count=echo ' 5 '\n");
        String out = run(dir, "-Dprops=" + props, CLASS + "CommandLineReporter");
        assertTrue(out.contains(metric("Files:Count", 7)), out);
        // A command that prints nothing reports 0.
        assertTrue(out.contains(metric("Silent:Count", 0)), out);
        // Spaces around a number still give the number, while text that is no number produces no
        // metric at all.
        assertTrue(out.contains(metric("Padded:Count", 5)) && !out.contains("Text:Count"), out);
    }

    @Test
    void directorySizeReporterAddsTheFilesUnderADirectory() throws Exception {
        Files.writeString(new File(dir, "a.txt").toPath(), "abc");
        new File(dir, "sub").mkdir();
        Files.writeString(new File(dir, "sub/b.txt").toPath(), "abcde");
        String out = run(dir, CLASS + "DirectorySizeReporter", "Dir:Size", dir.getPath());
        // The 3 bytes of a.txt plus the 5 of sub/b.txt give 8, so files in subdirectories count
        // too.
        assertTrue(out.contains(metric("Dir:Size", 8)), out);
    }

    @Test
    void fileMinsSinceModifiedReporterTakesTheNewestRouterLog() throws Exception {
        // The reporter reads a fixed absolute path below the filesystem root, so the test builds
        // that tree and deletes it in finally; it needs write access there.
        File top = new File("/scheduler-host.example");
        File logs = new File(top, "d$/Program Files/ExampleVendor/RoutingAgent_V2_Opt_R1/RoutingAgentRuntime/Log");
        try {
            logs.mkdirs();
            new File(logs, "other.log").createNewFile();
            // While only a file not named routerLog is present, the reporter prints nothing.
            assertEquals("", run(dir, CLASS + "FileMinsSinceModifiedReporter"));
            long now = System.currentTimeMillis();
            new File(logs, "routerLog.1").createNewFile();
            new File(logs, "routerLog.1").setLastModified(now - 600000);
            new File(logs, "routerLog.2").createNewFile();
            new File(logs, "routerLog.2").setLastModified(now - 120000);
            String out = run(dir, CLASS + "FileMinsSinceModifiedReporter");
            Matcher m = Pattern.compile("name=\"FileSecondsSinceModified\" value=\"(\\d+)\"").matcher(out);
            assertTrue(m.find(), out);
            long seconds = Long.parseLong(m.group(1));
            // routerLog.2, modified 120 s ago, is newer than routerLog.1 at 600 s, so the value is
            // about 120; the bounds allow a second under and up to 20 s of start-up delay.
            assertTrue(seconds >= 119 && seconds < 140, out);
        } finally {
            FileUtils.deleteQuietly(top);
        }
    }

    @Test
    void socketTesterTimesAnOpenPortAndFailsOnAClosedOne() throws Exception {
        int closed;
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String port = "" + server.getLocalPort();
            String out = run(dir, CLASS + "SocketTester", "127.0.0.1", port);
            assertTrue(out.contains(metric("Socket|127.0.0.1:Success", 1)), out);
            assertTrue(out.contains("name=\"Socket|127.0.0.1:Time (ms)\""), out);
            // The port number is kept after the socket closes, so the second run connects to a
            // port that nothing listens on.
            closed = server.getLocalPort();
        }
        String out = run(dir, CLASS + "SocketTester", "127.0.0.1", "" + closed);
        assertTrue(out.contains(metric("Socket|127.0.0.1:Time (ms)", 0)), out);
        assertTrue(out.contains(metric("Socket|127.0.0.1:Success", 0)), out);
    }

    @Test
    void workerReportsTheSampleMetricAndTheSizeOfDev() throws Exception {
        // On this filesystem C:/dev is a relative path, so a directory named C: is made inside
        // dir, where the Worker looks when run from dir.
        new File(dir, "C:/dev").mkdirs();
        Files.writeString(new File(dir, "C:/dev/x.txt").toPath(), "0123456789");
        String out = run(dir, CLASS + "Worker");
        assertTrue(out.contains(metric("Test:Metric", 100)), out);
        // The bare 10 on a line of its own is the byte count of x.txt.
        assertTrue(out.contains("\n10\n"), out);
    }

    @Test
    void wilyMetricReporterSendsAMetricToAPort() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The connection waits in the backlog until accept, so sending in the constructor
            // before accept still works.
            new WilyMetricReporter("Log|Errors:Count", 3L, "127.0.0.1", server.getLocalPort());
            try (Socket socket = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                assertEquals(metric("Log|Errors:Count", 3), line);
            }
        }
    }
}
