/*
 * Runs PiccasoTicket as a separate process with alert arguments and checks two results. One is the
 * line its configured shell command writes to the log. The other is the single row it stores in
 * piccaso_tickets, using the database settings shared with SqlJobsTest. The table is emptied
 * first, so getDBResult can compare exactly one row.
 */
package com.galnenix.introscope.piccaso;

import static com.galnenix.Jobs.run;
import static com.galnenix.introscope.database.SqlJobsTest.PASSWORD;
import static com.galnenix.introscope.database.SqlJobsTest.URL;
import static com.galnenix.introscope.database.SqlJobsTest.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnenix.introscope.database.SQLStatement;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PiccasoTicketTest {

    @TempDir
    File dir;

    @Test
    void ticketRunsItsCommandAndWritesOneRow() throws Exception {
        SQLStatement.writeStatementToDb(URL, USER, PASSWORD, "DELETE FROM piccaso_tickets", "mysql");
        File log = new File(dir, "ticket.log");
        File props = new File(dir, "ticket.properties");
        // The command prints many numbers before its echo line. The echo fills in the host, group,
        // severity, metric, alert and text variables that the ticket code sets.
        Files.writeString(props.toPath(), "log=" + log + "\nhost=tickethost\nbppm.host=bppm\nlabel=LBL\n"
                + "command=seq 20000; echo ticket $host $group $severity [$metric] $alert$text\n"
                + "ticket.verbiage=Ticket: \nalert.text=Alert \n"
                + "alert.0.original=disk\nalert.0.replacement=Disk space is low\n"
                + "severity.high.number=1\nseverity.high=Critical\nseverity.low=Minor\n"
                + "severity.minor.mapping=warning,caution\n"
                + "db.url=" + URL + "\ndb.user=" + USER + "\ndb.password=" + PASSWORD + "\n");

        run(dir, "-Dprops=" + props, "com.galnenix.introscope.piccaso.PiccasoTicket", "Ops",
                "Warning: The Alert Disk Full on it's C:\\ drive", "Disk Alert", "1",
                "SuperDomain|host1|Process|Agent1", "SuperDomain|host1|Process|Agent1|Disk:Free", "90");

        // The expected severity is Minor even though the fourth argument equals
        // severity.high.number, while the text begins with Warning, which severity.minor.mapping
        // lists. The metric loses its first segment and its pipes, and the alert text is replaced
        // by alert.0.replacement.
        assertTrue(Files.readString(log.toPath()).contains("ticket tickethost Ops Minor host1ProcessAgent1Disk:Free Disk space is low\n"),
                Files.readString(log.toPath()));
        // In the stored row the leading Warning: is gone from the verbiage and ticket.verbiage is
        // put in front. The agent loses its first segment, and the apostrophe and backslash are
        // kept as given.
        assertEquals("Disk Alert;host1|Process|Agent1;Ticket: The Alert Disk Full on it's C:\\ drive;Ops;Minor;"
                + "host1|Process|Agent1|Disk:Free;90",
                SQLStatement.getDBResult(URL, USER, PASSWORD, "SELECT `alert`, `agent`, `verbiage`, `group`, `severity`, "
                        + "`metric`, `threshold` FROM piccaso_tickets", "mysql"));
    }
}
