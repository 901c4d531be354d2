/*
 * Tests HTTPTester, HTTPWorker and HTTPRequestMonitor against an in-process HttpServer that is
 * created before each test and stopped after it. address holds that server's host and port and is
 * used to build both URLs and expected metric names. A free port with no listener serves as the
 * unreachable server, and a GreenMail SMTP server captures the monitor's mail.
 */
package com.galnenix.util.http;

import static com.galnenix.Jobs.freePort;
import static com.galnenix.Jobs.metric;
import static com.galnenix.Jobs.run;
import static com.galnenix.Jobs.smtpServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An HTTP server on loopback: /ok answers 200, /code/N answers N, and /secure answers 200 only
 * to the credentials CORP\alice with password pw.
 */
class HttpJobsTest {

    @TempDir
    File dir;

    HttpServer server;
    String address;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ok", exchange -> answer(exchange, 200, "hello"));
        // The status comes from the path after /code/, so /code/404 answers 404 with body code.
        server.createContext("/code/", exchange -> answer(exchange,
                Integer.parseInt(exchange.getRequestURI().getPath().substring("/code/".length())), "code"));
        // The server accepts only this exact Basic header. Because the tests pass the domain as
        // corp, the clients must upper-case it to get 200.
        String login = "Basic " + Base64.getEncoder().encodeToString("CORP\\alice:pw".getBytes(StandardCharsets.UTF_8));
        server.createContext("/secure", exchange -> {
            if (login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 200, "secret");
            } else {
                // The 401 carries a WWW-Authenticate challenge, which clients that send
                // credentials only on demand need before they retry.
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                answer(exchange, 401, "who");
            }
        });
        server.start();
        address = "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sends the status with the body's exact byte length, writes the body, and closes the exchange
     * to end the response.
     */
    static void answer(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterEach
    void stopServer() {
        // Delay 0 stops the server at once, so the next test's server starts on a new port.
        server.stop(0);
    }

    @Test
    void httpTesterChecksAListOfUrls() throws Exception {
        // A port reported free serves as a closed target; both its Success and Return Code are
        // expected to be 0.
        int closed = freePort();
        String out = run(dir, "com.galnenix.introscope.http.HTTPTester", "http://" + address + "/ok,http://" + address
                + "/secure,http://127.0.0.1:" + closed + "/ok");
        String name = "URL Monitor|http_//" + address.replace(":", "_");
        assertTrue(out.contains(metric(name + "/ok:Success", 1)), out);
        assertTrue(out.contains(metric(name + "/ok:Return Code", 200)), out);
        assertTrue(out.contains("name=\"" + name + "/ok:Time (ms)\""), out);
        // With no credentials given, /secure fails and its 401 is reported as the return code.
        assertTrue(out.contains(metric(name + "/secure:Success", 0)), out);
        assertTrue(out.contains(metric(name + "/secure:Return Code", 401)), out);
        assertTrue(out.contains(metric("URL Monitor|http_//127.0.0.1_" + closed + "/ok:Success", 0)), out);
        assertTrue(out.contains(metric("URL Monitor|http_//127.0.0.1_" + closed + "/ok:Return Code", 0)), out);
    }

    @Test
    void httpTesterAuthenticatesWithThePropertiesCredentials() throws Exception {
        File props = new File(dir, "urls.properties");
        // The credentials here must reach the server as the CORP-prefixed login, which turns the
        // 401 seen in the list test into a 200.
        Files.writeString(props.toPath(), "url1=http://" + address + "/secure\nuser=alice\npassword=pw\ndomain=corp\nhost=ws1\n");
        String out = run(dir, "com.galnenix.introscope.http.HTTPTester", "properties", props.getPath());
        String name = "URL Monitor|http_//" + address.replace(":", "_") + "/secure";
        assertTrue(out.contains(metric(name + ":Success", 1)), out);
        assertTrue(out.contains(metric(name + ":Return Code", 200)), out);
    }

    @Test
    void httpWorkerReturnsTheBody() {
        assertEquals("hello", HTTPWorker.getUrlAsText("http://" + address + "/ok"));
        assertEquals("secret", HTTPWorker.getUrlAsText("http://" + address + "/secure", "alice", "pw", "corp"));
    }

    /**
     * Builds a monitor for one context path, optionally with one rule property, and tests the
     * server at address.
     */
    boolean passes(String context, String rule, String value) throws Exception {
        Properties props = new Properties();
        props.setProperty("context", context);
        props.setProperty("smtp.message", "Call the web team.");
        if (rule != null) {
            props.setProperty(rule, value);
        }
        return new HTTPRequestMonitor(props).testServer(address);
    }

    @Test
    void httpRequestMonitorDecidesNon200AnswersByItsRules() throws Exception {
        // With no rule, only 200 passes. response.code accepts one other exact code, and
        // response.good.range accepts an inclusive range: 403 passes with 400-404, and 405 fails.
        assertTrue(passes("ok", null, null));
        assertFalse(passes("code/404", null, null));
        assertTrue(passes("code/404", "response.code", "404"));
        assertFalse(passes("code/500", "response.code", "404"));
        assertTrue(passes("code/403", "response.good.range", "400-404"));
        assertFalse(passes("code/405", "response.good.range", "400-404"));

        Properties props = new Properties();
        props.setProperty("context", "code/503");
        props.setProperty("smtp.message", "Call the web team.");
        // A code inside response.error.range fails the check and sets the message to the check
        // text followed by smtp.message.
        props.setProperty("response.error.range", "500-599");
        HTTPRequestMonitor monitor = new HTTPRequestMonitor(props);
        assertFalse(monitor.testServer(address));
        assertEquals("Check " + address + " for issues.  Call the web team.", monitor.getMessage());
    }

    @Test
    void httpRequestMonitorMailsForEachFailingServer() throws Exception {
        GreenMail mail = smtpServer();
        int smtpPort = mail.getSmtp().getPort();
        int closed = freePort();
        try {
            File props = new File(dir, "monitor.properties");
            // The live server answers /ok and the closed port fails, so exactly one mail is
            // expected. Its subject must name the failing server and its body the URL that was
            // tried.
            Files.writeString(props.toPath(), "servers=" + address + ",127.0.0.1:" + closed + "\ncontext=ok\n"
                    + "smtp.server=127.0.0.1\nsmtp.sender=monitor@example.com\nsmtp.recipients=ops@example.com\n");
            // The properties file gives only the SMTP host, so GreenMail's port is passed as a
            // system property.
            run(dir, "-Dprops=" + props, "-Dmail.smtp.port=" + smtpPort, "com.galnenix.util.http.HTTPRequestMonitor");
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("127.0.0.1:" + closed + " Monitoring Checks are Failing", received[0].getSubject());
            assertTrue(GreenMailUtil.getBody(received[0]).contains("http://127.0.0.1:" + closed + "/ok"));
        } finally {
            // Stopping in finally frees the SMTP port even when an assertion fails.
            mail.stop();
        }
    }
}
