/*
 * Runs jobs that call host commands such as ps, ping and tnsping through Jobs.run, after preparing
 * processes, files or PATH so the commands see a known state. start copies /bin/sleep under a
 * chosen name and runs it, recording each Process in started, and stop destroys them after every
 * test. Other tests hand the job a prepared file through an environment variable, or put a script
 * named ping ahead of the system one on PATH, then check the printed metric lines.
 */
package com.galnenix.introscope;

import static com.galnenix.Jobs.metric;
import static com.galnenix.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs that run a host program: Debian's ping, or a stand-in from stubs/ (first on PATH).
 */
class StandInJobsTest {

    static final String CLASS = "com.galnenix.introscope.";

    @TempDir
    File dir;

    /**
     * JUnit creates a new instance for each test method by default, so this list holds only the
     * processes of the current test.
     */
    List<Process> started = new ArrayList<>();

    /** Starts a copy of sleep under the given name, so that ps lists a process of that name. */
    Process start(String name) throws Exception {
        Path copy = dir.toPath().resolve(name);
        // A second start under the same name reuses the existing copy, as with the two pcheckmany
        // processes.
        if (!Files.exists(copy)) {
            Files.copy(Path.of("/bin/sleep"), copy, StandardCopyOption.COPY_ATTRIBUTES);
        }
        // Sixty seconds outlasts a job run; stop ends the process earlier.
        Process process = new ProcessBuilder(copy.toString(), "60").start();
        started.add(process);
        return process;
    }

    @AfterEach
    void stop() {
        started.forEach(Process::destroy);
    }

    @Test
    void processCheckerReportsOneSeveralAndAbsentProcesses() throws Exception {
        Process one = start("pcheckone");
        Process first = start("pcheckmany");
        Process second = start("pcheckmany");
        // pcheckon has no process of its own but is the start of pcheckone, and pchecknone has no
        // match at all.
        String out = run(dir, CLASS + "process.ProcessChecker", "pcheckone,pcheckmany,pchecknone,pcheckon");
        assertTrue(out.contains(metric("Processes|pcheckone:Running", 1)), out);
        assertTrue(out.contains(metric("Processes|pcheckone:Count", 1)), out);
        // With a single process the PID and memory metrics carry no Instance level.
        assertTrue(out.contains(metric("Processes|pcheckone:PID", one.pid())), out);
        assertTrue(out.contains("name=\"Processes|pcheckone:Memory Usage (kb)\""), out);
        // Two processes under one name give Count 2 and PIDs under Instance 1 and Instance 2,
        // matching the first and second started.
        assertTrue(out.contains(metric("Processes|pcheckmany:Count", 2)), out);
        assertTrue(out.contains(metric("Processes|pcheckmany|Instance 1:PID", first.pid())), out);
        assertTrue(out.contains(metric("Processes|pcheckmany|Instance 2:PID", second.pid())), out);
        // A name with no process reports Running 0 and Count 0.
        assertTrue(out.contains(metric("Processes|pchecknone:Running", 0)), out);
        assertTrue(out.contains(metric("Processes|pchecknone:Count", 0)), out);
        // pcheckon reports pcheckone's PID, so a name also matches a longer process name that
        // begins with it.
        assertTrue(out.contains(metric("Processes|pcheckon:PID", one.pid())), out);
    }

    @Test
    void serviceCheckerReportsRunningAndStoppedServices() throws Exception {
        // A started process named svcrunning is what makes that service report Running 1;
        // svcstopped has none.
        start("svcrunning");
        String out = run(dir, CLASS + "process.ServiceChecker", "svcrunning,svcstopped");
        assertTrue(out.contains(metric("Services|svcrunning:Running", 1)), out);
        assertTrue(out.contains(metric("Services|svcstopped:Running", 0)), out);
    }

    @Test
    void tnsPingServerReportsAListenerAndItsAbsence() throws Exception {
        String name;
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The name given is host:port of a listening local socket, so the first run succeeds
            // and reports an Average.
            name = "127.0.0.1:" + server.getLocalPort();
            String out = run(dir, CLASS + "TNSPingServer", name);
            assertTrue(out.contains(metric("TNSPing|" + name + ":Success", 1)), out);
            assertTrue(out.contains("name=\"TNSPing|" + name + ":Average\""), out);
        }
        // After the socket closes, the same name reports Average 0 and Success 0.
        String out = run(dir, CLASS + "TNSPingServer", name);
        assertTrue(out.contains(metric("TNSPing|" + name + ":Average", 0)), out);
        assertTrue(out.contains(metric("TNSPing|" + name + ":Success", 0)), out);
    }

    @Test
    void captchaIpCheckCountsTheRangesItWasNotGiven() throws Exception {
        File records = new File(dir, "records.txt");
        // The record lists ranges a, c and d while the job is given a and b; c and d are not among
        // the arguments, giving 2.
        Files.writeString(records.toPath(), "_netblocks.google.com v=spf1 a c d ~all\n");
        String out = run(dir, Map.of("NSLOOKUP_RECORDS", records.getPath()), CLASS + "captcha.CaptchaIPCheck", "a", "b");
        assertTrue(out.contains(metric("Captcha:New IP Ranges", 2)), out);
    }

    @Test
    void ivrReporterReportsEachTrunkInService() throws Exception {
        File report = new File(dir, "trunks.txt");
        // Trunk 2 has no Active line, and its Active of 5 is its Total of 30 minus its Idle of 25;
        // Trunk 3 is out of service and is skipped.
        Files.writeString(report.toPath(), "Trunk 1: InService\n  Total 24 channels\n  Idle 20\n  Active 3\n\n"
                + "Trunk 2: InService\n  Total 30 channels\n  Idle 25\n\nTrunk 3: OutOfService\n  Total 10\n");
        String out = run(dir, Map.of("WVRTRUNK_REPORT", report.getPath()), CLASS + "ivrreporter.Main");
        // The three Trunk 1 metrics come on consecutive lines in the order Total, Idle, Active.
        assertTrue(out.contains(metric("Trunk 1:Total", 24) + "\n" + metric("Trunk 1:Idle", 20) + "\n"
                + metric("Trunk 1:Active", 3)), out);
        assertTrue(out.contains(metric("Trunk 2:Active", 5)), out);
        assertTrue(!out.contains("Trunk 3"), out);
    }

    @Test
    void pingServerReportsAnAnsweringHostAndAnUnknownOne() throws Exception {
        // Uses the host's ping: localhost answers every packet, so Lost Packets is 0.
        String out = run(dir, CLASS + "PingServer", "localhost");
        assertTrue(out.contains(metric("Ping|localhost:Success", 1)), out);
        assertTrue(out.contains(metric("Ping|localhost:Lost Packets", 0)), out);
        // Names under the reserved .invalid domain never resolve, so all 4 packets count as lost.
        out = run(dir, CLASS + "PingServer", "nosuchhost.invalid");
        assertTrue(out.contains(metric("Ping|nosuchhost.invalid:Success", 0)), out);
        assertTrue(out.contains(metric("Ping|nosuchhost.invalid:Lost Packets", 4)), out);
        // A host that answers no packet: ping prints its statistics without a round trip line.
        Path ping = dir.toPath().resolve("ping");
        Files.writeString(ping, "#!/bin/sh\necho '4 packets transmitted, 0 received, 100% packet loss, time 3000ms'\n");
        ping.toFile().setExecutable(true);
        // Putting dir first on PATH makes the job run the script instead of the system ping.
        out = run(dir, Map.of("PATH", dir + ":" + System.getenv("PATH")), CLASS + "PingServer", "downhost");
        assertTrue(out.contains(metric("Ping|downhost:Lost Packets", 4)) && out.contains(metric("Ping|downhost:Success", 0)), out);
    }
}
