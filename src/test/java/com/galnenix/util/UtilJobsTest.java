/*
 * Tests three utilities. The sample Test main must send one metric to port 8000. DirTraverser must
 * list files under a tree, with and without an exclusion. ProcessOutput must run shell commands
 * and return their output. Each test builds its input in a JUnit temporary folder or on a loopback
 * socket and compares exact results.
 */
package com.galnenix.util;

import static com.galnenix.Jobs.metric;
import static com.galnenix.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnenix.util.io.DirTraverser;
import com.galnenix.util.process.ProcessOutput;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilJobsTest {

    @TempDir
    File dir;

    /** metrics-host.example is this machine through /etc/hosts, as .ci/run sets it. */
    @Test
    void testSendsItsSampleMetricToPort8000() throws Exception {
        // The listener is opened before the run, so the program's connection is queued in the
        // backlog. Port 8000 is fixed, so the test fails if something else holds it.
        try (ServerSocket agent = new ServerSocket(8000, 5, InetAddress.getLoopbackAddress())) {
            run(dir, "com.galnenix.util.Test");
            // The limit keeps accept from blocking forever when no connection was made.
            agent.setSoTimeout(5000);
            try (Socket socket = agent.accept()) {
                assertEquals(metric("Log Monitor|Mobile Logins:Count", 5),
                        new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void dirTraverserListsFilesWithAndWithoutAnExclusion() throws Exception {
        for (String name : List.of("a.txt", "TMP_log.txt", "sub/b.txt", "tmpdata/c.txt")) {
            new File(dir, name).getParentFile().mkdirs();
            new File(dir, name).createNewFile();
        }
        String top = dir.getAbsolutePath() + "/";
        // Paths come back absolute with forward slashes; sets are compared, so order does not
        // matter.
        assertEquals(new TreeSet<>(List.of(top + "a.txt", top + "TMP_log.txt", top + "sub/b.txt", top + "tmpdata/c.txt")),
                new TreeSet<>(new DirTraverser(dir.getPath()).getFileList()));
        // The exclusion tmp removes both TMP_log.txt and everything under tmpdata, so it is
        // expected to match regardless of case and on folder names as well as file names.
        assertEquals(new TreeSet<>(List.of(top + "a.txt", top + "sub/b.txt")),
                new TreeSet<>(new DirTraverser(dir.getPath(), "tmp").getFileList()));
    }

    @Test
    void processOutputReturnsACommandsOutputThenItsErrors() throws Exception {
        File file = new File(dir, "x.txt");
        file.createNewFile();
        // ls gets one existing path and one missing path. With false, the result must start with
        // the existing file's line and also contain the error naming the missing one. With true,
        // only the echo output is expected, newline included.
        String out = ProcessOutput.getResult("ls " + file + " /nonexistent", false);
        assertTrue(out.startsWith(file + "\n") && out.contains("/nonexistent"), out);
        assertEquals("a b\n", ProcessOutput.getResult("echo a b", true));
    }
}
