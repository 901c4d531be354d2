/*
 * Exercises two file-status checks on folders built inside a JUnit temporary directory. The first
 * runs FileReader over three named folders listed in a properties file: one whose status text
 * matches, one whose text differs, and one with no status file. The second runs a single
 * WorkerThread on its own thread. Every assertion searches the captured output for metric lines.
 */
package com.galnenix.introscope.io;

import static com.galnenix.Jobs.metric;
import static com.galnenix.Jobs.out;
import static com.galnenix.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCheckTest {

    @TempDir
    File dir;

    /**
     * Creates the folder name under dir and writes text into status.txt only when text is
     * non-null, so passing null gives the missing-file case.
     */
    File share(String name, String text) throws Exception {
        File share = new File(dir, name);
        share.mkdir();
        if (text != null) {
            Files.writeString(new File(share, "status.txt").toPath(), text);
        }
        return share;
    }

    @Test
    void fileReaderChecksTheFileInEachDirectory() throws Exception {
        File props = new File(dir, "files.properties");
        Files.writeString(props.toPath(), "filename=status.txt\ntext=OK\nplugin.name=Shares\n"
                + "Match=/" + share("a", "ok\n") + "\nMismatch=/" + share("b", "down\n")
                + "\nMissing=/" + share("c", null) + "\n");
        String out = run(dir, "-Dprops=" + props, "com.galnenix.introscope.io.FileReader");
        assertTrue(out.contains(metric("Shares|Match:Result", 1)), out);
        assertTrue(out.contains("name=\"Shares|Match:Time\""), out);
        assertTrue(out.contains(metric("Shares|Mismatch:Result", 0)), out);
        // For a missing file both metrics are expected to be zero, with Time printed directly
        // before Result.
        assertTrue(out.contains(metric("Shares|Missing:Time", 0) + "\n" + metric("Shares|Missing:Result", 0)), out);
    }

    @Test
    void workerThreadChecksOneFile() throws Exception {
        String dirName = share("a", "Ready\n").getPath();
        String out = out(() -> {
            // The thread is joined inside the out block, so all of its printed lines are captured
            // before the asserts read them.
            Thread thread = new Thread(new WorkerThread("Share A", dirName, "status.txt", "ready"));
            thread.start();
            thread.join();
        });
        assertTrue(out.contains(metric("ISILON|Share A:Result", 1)), out);
        assertTrue(out.contains("name=\"ISILON|Share A:Time\""), out);
    }
}
