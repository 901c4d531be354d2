/*
 * Checks LdapMonitor against an UnboundID in-memory directory on loopback that accepts one bind DN
 * with one password. check writes the monitor's properties with a given password and port, then
 * runs it and returns what it printed. The same server is checked twice, once with the right
 * password and once with a wrong one, and is shut down afterwards.
 */
package com.galnenix.introscope.ldap;

import static com.galnenix.Jobs.metric;
import static com.galnenix.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LdapMonitorTest {

    @TempDir
    File dir;

    String check(int port, String password) throws Exception {
        // The monitor gets no properties argument, so the file goes at this fixed path inside dir,
        // which is the folder passed to run; mkdirs creates the nested folders first.
        File props = new File(dir, "c:/wily/ldap.properties");
        props.getParentFile().mkdirs();
        Files.writeString(props.toPath(), "user.dn=cn=monitor\npassword=" + password + "\ntimeout=5000\n"
                + "plugin.name=LDAP\nDirectory=ldap://127.0.0.1:" + port + "\n");
        return run(dir, "com.galnenix.introscope.ldap.LdapMonitor");
    }

    @Test
    void reportsAGoodBindAndAWrongPassword() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=monitor", "secret");
        // Port 0 makes the system pick a free port, which getListenPort reads back for the
        // properties file.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        try {
            String out = check(server.getListenPort(), "secret");
            assertTrue(out.contains(metric("LDAP|Directory:Result", 1)), out);
            assertTrue(out.contains("name=\"LDAP|Directory:Time\""), out);
            out = check(server.getListenPort(), "wrong");
            // On a failed bind both metrics are zero, with Result printed directly before Time.
            assertTrue(out.contains(metric("LDAP|Directory:Result", 0) + "\n" + metric("LDAP|Directory:Time", 0)), out);
        } finally {
            // shutDown(true) also closes open client connections, and running it in finally frees
            // the port even when an assertion fails.
            server.shutDown(true);
        }
    }
}
