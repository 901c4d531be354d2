/*
 * Runs the installer job in a child JVM against config.properties under the web application path.
 * Remote paths written with backslashes resolve to ordinary files in the working directory whose
 * names contain those backslashes. The first run passes an extra process and both flags set to
 * true. It then checks the echoed installer text, the expanded install command, both grant
 * commands, the permissions log, the rewritten profile and that installation.bat no longer exists.
 * The second run leaves an error line in the log and checks the resulting add command and the
 * output's last line.
 */
package com.galnenix.introscope.agent;

import static com.galnenix.Jobs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote share \\srv\D$\wily is, on this machine, a set of files in the working directory
 * whose names hold backslashes; cat stands in for psexec and true for the other commands.
 */
class RemoteDotNetAgentInstallerTest {

    @TempDir
    File dir;

    @Test
    void doWorkInstallsUpdatesTheProfileAndGrantsPermissions() throws Exception {
        File config = new File(dir, "webapps/IntroscopeManager/WEB-INF/config/config.properties");
        config.getParentFile().mkdirs();
        // Java and then properties unescaping turn this into \\<SERVER>\D$\wily\, so once srv is
        // filled in, cat prints share files such as \\srv\D$\wily\agent.msi.
        String remote = "\\\\\\\\<SERVER>\\\\D$\\\\wily\\\\";
        Files.writeString(config.toPath(), "profile.file=agent.profile\n"
                + "processes.property=monitorApplications=w3wp.exe\n"
                + "installation.file=agent.msi\ninstallation.exe=agent.msi\ninstallation.log=<ROOTDIR>\\\\install.log\n"
                + "installation.command=msiexec /i agent.msi EMHOST=<EMHOST> /l <LOGFILE>\n"
                + "psexec.command=cat " + remote + "agent.msi " + remote + "installation.bat " + remote + "permissions.bat " + remote + "grantparms.bat\n"
                + "Sandbox.host=sandbox-em\nPRODPlatinum.host=prod-em\nQASilverBronze.host=qa-em\n"
                + "permissions.command=grant <PROCESS> on <SERVER>\npermissions.command.defaults=aspnet_wp.exe\n"
                + "permissions.log=<ROOTDIR>\\\\perm.log\npermissions.error=ERROR\n"
                + "permissions.add.command=add <USER>\npermissions.domains=DOM\n"
                + "perfmon.stop.command=true\nperfmon.start.command=true\niis.command=true\n"
                + "profile.property.0=host.DEFAULT=localhost\nprofile.property.0.replacement=host.DEFAULT=sandbox-em\n");
        Files.writeString(new File(dir, "agent.msi").toPath(), "INSTALLER\n");
        // The permissions log on the share holds no ERROR in the first run, so no user is added.
        Files.writeString(new File(dir, "\\\\srv\\D$\\wily\\perm.log").toPath(), "Permissions granted\n");
        // The trailing backslash and slash make the parent a directory named \\srv\D$\wily\wily\
        // inside dir, holding the profile.
        File profile = new File(dir, "\\\\srv\\D$\\wily\\wily\\/agent.profile");
        profile.getParentFile().mkdir();
        Files.writeString(profile.toPath(), "monitorApplications=w3wp.exe\nhost.DEFAULT=localhost\n");

        // The arguments are environment DEV, server srv, root D:\wily, one extra process name and
        // two flags.
        String out = run(dir, "com.galnenix.introscope.agent.RemoteDotNetAgentInstaller", "DEV", "srv", "D:\\wily",
                "extra.exe", "true", "true");

        // DEV selects Sandbox.host, so EMHOST becomes sandbox-em, and <LOGFILE> becomes the
        // install log with <ROOTDIR> set to D:\wily.
        assertTrue(out.contains("INSTALLER\nmsiexec /i agent.msi EMHOST=sandbox-em /l D:\\wily\\install.log"), out);
        assertTrue(out.contains("grant extra.exe on srv"), out);
        // Permissions are granted to the extra process and to each default in
        // permissions.command.defaults.
        assertTrue(out.contains("grant aspnet_wp.exe on srv"), out);
        assertTrue(out.contains("Permissions granted"), out);
        // The extra process is appended to the monitored list, and profile.property.0 swaps the
        // host line for its replacement.
        assertEquals("monitorApplications=w3wp.exe,extra.exe\nhost.DEFAULT=sandbox-em\n", Files.readString(profile.toPath()));
        assertFalse(new File(dir, "\\\\srv\\D$\\wily\\installation.bat").exists());

        // An error that stays in the log, its user list ending the file: one grant, one resubmission.
        Files.writeString(new File(dir, "\\\\srv\\D$\\wily\\perm.log").toPath(), "ERROR for users: DOM\\bob");
        // This run passes no extra process and sets both flags to false.
        out = run(dir, "com.galnenix.introscope.agent.RemoteDotNetAgentInstaller", "DEV", "srv", "D:\\wily", "", "false", "false");
        assertTrue(out.contains("add DOM\\bob") && out.endsWith("ERROR for users: DOM\\bob\n"), out);
    }
}
