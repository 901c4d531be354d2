/*
 * Runs GenericLogParser twice against the same log while a GreenMail server captures mail. The
 * first run uses an error text the log lacks, and the second one it contains. The two property
 * files share the log path and mail settings and differ only in error.message. The message count
 * after each run therefore shows whether a match, and only a match, sends mail.
 */
package com.galnenix.util.parser;

import static com.galnenix.Jobs.run;
import static com.galnenix.Jobs.smtpServer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericLogParserTest {

    @TempDir
    File dir;

    @Test
    void mailsOnlyWhenTheLogHoldsTheErrorText() throws Exception {
        GreenMail mail = smtpServer();
        int smtpPort = mail.getSmtp().getPort();
        try {
            File log = new File(dir, "app.log");
            Files.writeString(log.toPath(), "started\nOutOfMemoryError in worker\n");
            String common = "filename=" + log + "\nmail.smtp.host=127.0.0.1\nmail.from=parser@example.com\n"
                    + "mail.to=ops@example.com\nemail.subject=Log alert\nemail.message=The log shows an error.\n";
            File found = new File(dir, "found.properties");
            Files.writeString(found.toPath(), common + "error.message=OutOfMemoryError\n");
            File absent = new File(dir, "absent.properties");
            Files.writeString(absent.toPath(), common + "error.message=Deadlock\n");

            run(dir, "-Dprops=" + absent, "-Dmail.smtp.port=" + smtpPort, "com.galnenix.util.parser.GenericLogParser");
            // Checked before the second run, because GreenMail keeps every message it has
            // received.
            assertEquals(0, mail.getReceivedMessages().length);
            run(dir, "-Dprops=" + found, "-Dmail.smtp.port=" + smtpPort, "com.galnenix.util.parser.GenericLogParser");
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("Log alert", received[0].getSubject());
            // trim tolerates whitespace added around email.message when the body is built.
            assertEquals("The log shows an error.", ((String) received[0].getContent()).trim());
        } finally {
            // Stopping in finally frees the SMTP port even when an assertion fails.
            mail.stop();
        }
    }
}
