package com.galnenix;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a program as the agent starts it, in its own JVM, or captures what code
 * prints in this one.
 */
public class Jobs {

    public interface Body {
        void run() throws Exception;
    }

    public static String metric(String name, Object value) {
        return "<metric type=\"LongCounter\" name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * Runs "java -cp CLASSPATH args…" in dir with env added; returns stdout and stderr together.
     * A program still running after a minute is killed, so a hang shows as missing output.
     */
    public static String run(File dir, Map<String, String> env, String... args) throws IOException, InterruptedException {
        Process process = start(dir, env, args);
        CompletableFuture.delayedExecutor(1, TimeUnit.MINUTES).execute(process::destroyForcibly);
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    public static Process start(File dir, Map<String, String> env, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().putAll(env);
        return builder.start();
    }

    public static String run(File dir, String... args) throws IOException, InterruptedException {
        return run(dir, Map.of(), args);
    }

    /** A loopback port that nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    /** A started SMTP server on a free loopback port; stop it when done. */
    public static GreenMail smtpServer() throws IOException {
        GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        mail.start();
        return mail;
    }

    public static synchronized String out(Body body) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            body.run();
        } finally {
            System.setOut(original);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
