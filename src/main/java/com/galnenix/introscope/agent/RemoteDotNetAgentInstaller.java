/*
 * Installs and configures a .NET agent on a remote Windows server by copying files over its admin
 * share and running them through the command in psexec.command. doWork loads config.properties and
 * fills the static fields, then runs five steps in order: installer, profile edit, permission
 * grants, perfmon collector restart and the IIS reset. Each step reads the shared statics and
 * appends output to the shared sb, so doWork is synchronized and setProperties must run first.
 * Command templates come from properties, and placeholders such as <SERVER>, <ROOTDIR>, <LOGFILE>
 * and <BATCHFILE> are filled in by plain string replacement.
 */
package com.galnenix.introscope.agent;

import com.galnenix.util.io.FileManip;
import com.galnenix.util.process.ProcessOutput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class RemoteDotNetAgentInstaller {

    /**
     * Static state shared by every step and every instance; each doWork call overwrites it.
     */
    public static String server = "";
    public static String environment = "";
    public static String rootDir = "";
    public static String remoteDir = "";
    public static String profileFile = "";
    public static String procsProperty = "";
    public static String procs = "";
    public static String hostProperty = "";
    public static String host = "";
    /**
     * Loaded by setProperties, and every step takes its command templates from it. A missing key
     * returns null and throws NullPointerException at the first replace called on it.
     */
    public static Properties props;
    /**
     * Collects the output of every step; doWork resets it at the start and returns its contents.
     */
    public static StringBuilder sb;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Needs six arguments: environment, server, root directory, comma-separated processes,
        // install and restart. The last two are true only for "true" in any case.
        System.out.println(doWork(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4]),
                Boolean.parseBoolean(args[5])));
    }
    
    public RemoteDotNetAgentInstaller(){
        
    }
    
    /**
     * Runs the whole job; the returned output string is discarded.
     */
    public RemoteDotNetAgentInstaller(String environment, String server, String rootDir, String procs, boolean install,
            boolean restart){
        doWork(environment, server, rootDir, procs, install, restart);
    }

    public static void setProperties(String environment, String server, String propsFile, String rootDir, String procs) {
        // Props must load before setEnvironment, which reads the "<env>.host" keys from them.
        props = FileManip.loadProps(propsFile);
        setRootDir(rootDir);
        setServer(server);
        setProfileFile(props.getProperty("profile.file"));
        setEnvironment(environment);
        setServer(server);
        setProcs(procs);
        setProcsProperty(props.getProperty("processes.property"));
        // Builds the admin-share path: server "app01" with rootDir "D:\Agents" gives
        // \\app01\D$\Agents.
        setRemoteDir("\\\\" + getServer() + "\\" + getRootDir().replace(":", "$"));
    }

    public static synchronized String doWork(String environment, String server, String rootDir, String procs, boolean install, boolean restart) {
        sb = new StringBuilder("");
        String currentDir = System.getProperty("user.dir");
        // Resolved against the JVM working directory, so the process must start where webapps/ is
        // found.
        String propsFile = currentDir + "/webapps/IntroscopeManager/WEB-INF/config/config.properties";
        setProperties(environment, server, propsFile, rootDir, procs);

        // An IOException in one step is caught inside that step, so the later steps still run.
        // updateProfile runs before grantPermissions, which appends the default processes to
        // procs, so the profile sees only the caller's list.
        runInstaller(install);
        updateProfile();
        grantPermissions();
        restartPerfMonCollector(install);
        resetIIS(restart);
        return sb.toString();
    }

    /**
     *
     * This method restarts the IIS server.
     *
     * @param restart
     */
    public static void resetIIS(boolean restart) {
        if (restart) {
            try {
                // The outcome is judged only by the text of the output; "RPC server is
                // unavailable" triggers a second attempt that runs iisreset through
                // psexec.command.
                String output = ProcessOutput.getResult(props.getProperty("iis.command")
                        .replace("<SERVER>", server), true);
                sb.append(output);
                if(output.contains("RPC server is unavailable")){
                    output = ProcessOutput.getResult(props.getProperty("psexec.command")
                        .replace("<SERVER>", server).replace("<BATCHFILE>", "iisreset"), true);
                    sb.append(output);
                }
            } catch (IOException ex) {
                Logger.getLogger(RemoteDotNetAgentInstaller.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     *
     * This method restarts the performance monitor collector. It does not restart
     * when the agent is uninstalled
     *
     * @param install
     */
    public static void restartPerfMonCollector(boolean install) {
        if (install) {
            try {
                String output = ProcessOutput.getResult(props.getProperty("perfmon.stop.command")
                        .replace("<SERVER>", server), true);
                sb.append(output);
                // The start command runs five seconds after the stop command returns.
                Thread.sleep(5000);
                output = ProcessOutput.getResult(props.getProperty("perfmon.start.command")
                        .replace("<SERVER>", server), true);
                sb.append(output);
            } catch (IOException ex) {
                Logger.getLogger(RemoteDotNetAgentInstaller.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(RemoteDotNetAgentInstaller.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     *
     * This method creates the command to run.
     *
     * @return
     */
    private static String getCommand() {
        // Unlike runInstaller, this takes the host from "<environment>.host" rather than the host
        // field and fills in no <LOGFILE>.
        return props.getProperty("installation.command").replace("<ROOTDIR>", rootDir)
                .replace("<EMHOST>", props.getProperty(environment + ".host"));
    }

    /**
     *
     * This method actually runs the installation process.
     *
     * @param install
     */
    private static void runInstaller(boolean install) {
        if (install) {
            try {
                // copyFiles only logs failures, so the run continues even if the installer was not
                // copied.
                copyFiles(props.getProperty("installation.file"), remoteDir + "\\" + props.getProperty("installation.exe"));
                // <LOGFILE> is replaced before <ROOTDIR>, so a <ROOTDIR> inside the log path is
                // resolved too: "<ROOTDIR>\install.log" with rootDir "D:\Agents" gives
                // "D:\Agents\install.log".
                String batch = props.getProperty("installation.command").replace("<EMHOST>", host)
                        .replace("<LOGFILE>", props.getProperty("installation.log")).replace("<ROOTDIR>", rootDir);
                System.out.println(batch);
                // The batch file is written to the local working directory and copied to the
                // share. The server runs it by its own local path, rootDir, which is the same
                // folder.
                createBatchFile("installation.bat", batch);
                copyFiles("installation.bat", remoteDir + "\\installation.bat");
                String command = props.getProperty("psexec.command").replace("<SERVER>", server)
                        .replace("<BATCHFILE>", rootDir + "\\installation.bat")
                        .replace("<LOGFILE>",
                                props.getProperty("installation.log").replace("<ROOTDIR>", rootDir));
                System.out.println(command);
                String output = ProcessOutput.getResult(command, false);
                sb.append(output);
            } catch (IOException ex) {
                // On failure the exception message goes into the returned output instead of the
                // command output.
                sb.append(ex.getMessage());
            }
            // These deletions sit outside the try, so they run whether or not the command
            // succeeded.
            deleteFile(remoteDir + "\\installation.bat");
            deleteFile(remoteDir + "\\" + props.getProperty("installation.exe"));
        }
    }

    public static String getServer() {
        return server;
    }

    public static void setServer(String server) {
        RemoteDotNetAgentInstaller.server = server;
    }

    public String getEnvironment() {
        return environment;
    }

    /**
     *
     * This method actually sets the environment and hostname of the EM to
     * connect to.
     *
     * @param environment
     */
    public static void setEnvironment(String environment) {
        // Matching ignores case, and PROD is tested before QA, so "qa-prod" maps to PROD.
        // Examples: "prod-plat" becomes PRODPlatinum, "qa" becomes QASilverBronze and "dev"
        // becomes Sandbox. Props must already be loaded.
        if (environment.toUpperCase().contains("PROD")) {
            if (environment.toUpperCase().contains("PLAT")) {
                RemoteDotNetAgentInstaller.environment = "PRODPlatinum";
                setHost(props.getProperty("PRODPlatinum.host"));
            } else {
                RemoteDotNetAgentInstaller.environment = "PRODSilverBronze";
                setHost(props.getProperty("PRODSilverBronze.host"));
            }
        } else if (environment.toUpperCase().contains("QA")) {
            if (environment.toUpperCase().contains("PLAT")) {
                RemoteDotNetAgentInstaller.environment = "QAPlatinum";
                setHost(props.getProperty("QAPlatinum.host"));
            } else {
                RemoteDotNetAgentInstaller.environment = "QASilverBronze";
                setHost(props.getProperty("QASilverBronze.host"));
            }
        } else {
            RemoteDotNetAgentInstaller.environment = "Sandbox";
            setHost(props.getProperty("Sandbox.host"));
        }
    }

    /**
     *
     * This method will copy a file to the remote server.
     *
     * @param file
     * @param dest
     */
    public static void copyFiles(String file, String dest) {
        try {
            // Commons IO overwrites an existing destination; failures are only logged.
            FileUtils.copyFile(new File(file), new File(dest));
        } catch (IOException ex) {
            Logger.getLogger(RemoteDotNetAgentInstaller.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     *
     * This function will generate a batch file to be executed with PSExec
     *
     * @param name
     * @param text
     */
    public static void createBatchFile(String name, String text) {
        try {
            // Written relative to the working directory, replacing any earlier file of the same
            // name.
            FileWriter writer = new FileWriter(new File(name));
            writer.write(text);
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            Logger.getLogger(RemoteDotNetAgentInstaller.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     *
     * This method deletes a file if it exists.
     *
     * @param name
     */
    public static void deleteFile(String name) {
        // The boolean result of delete is ignored, so a file that cannot be deleted stays without
        // notice.
        if (new File(name).exists()) {
            new File(name).delete();
        }
    }

    /**
     *
     * This function will grant permissions to the given processes and to the
     * default processes from the properties file. When the permissions log
     * contains the configured error, the users listed in it are granted
     * permissions with the add command and the permission job is resubmitted
     * once.
     *
     */
    public static void grantPermissions() {
        // This rewrites the static procs: "w3wp" with defaults "a,b" becomes "w3wp,a,b". An empty
        // or one-character value is replaced by the defaults alone.
        if (procs.length() > 1) {
            procs = procs + "," + props.getProperty("permissions.command.defaults");
        } else {
            procs = props.getProperty("permissions.command.defaults");
        }
        String[] processes = procs.split(",");
        for (String proc : processes) {
            try {
                // Each process's permission job runs at most twice. If the log shows the
                // configured error on the first run, the listed users are granted and the job runs
                // once more. The second pass always ends the loop because granted is then true.
                boolean repeat = true;
                boolean granted = false;
                while (repeat) {
                    createBatchFile("permissions.bat",
                            props.getProperty("permissions.command").replace("<LOGFILE>", props.getProperty("permissions.log"))
                            .replace("<SERVER>", server).replace("<ROOTDIR>", rootDir)
                            .replace("<PROCESS>", proc));
                    copyFiles("permissions.bat", remoteDir + "\\permissions.bat");
                    String command = props.getProperty("psexec.command").replace("<SERVER>", server)
                            .replace("<BATCHFILE>", rootDir + "\\permissions.bat")
                            .replace("<LOGFILE>",
                                    props.getProperty("permissions.log").replace("<ROOTDIR>", rootDir));
                    System.out.println(command);
                    String psOut = ProcessOutput.getResult(command, false);
                    // The log is read locally through the share, because <ROOTDIR> is replaced by
                    // remoteDir here, while the remote command uses rootDir.
                    String output = FileManip.getTextFileContents(props.getProperty("permissions.log").replace("<ROOTDIR>",
                            remoteDir));
                    sb.append(psOut).append(output);
                    if (!granted && output.contains(props.getProperty("permissions.error"))) {
                        // Users are the comma-separated text after the last colon: "...denied:
                        // CORP\svc1,svc2" gives "CORP\svc1" and "svc2".
                        String[] users = output.substring(output.lastIndexOf(":") + 1).trim().split(",");
                        String[] domains = props.getProperty("permissions.domains").split(",");
                        for (String domain : domains) {
                            for (String user : users) {
                                // The grant runs once for each domain and user pair. With domains
                                // "CORP,EXT", the user "CORP\svc1" stays "CORP\svc1" for CORP and
                                // becomes "svc1" for EXT. Reassigning user changes only the loop
                                // variable, so each domain starts from the parsed name.
                                if (output.contains("User " + domain + "\\" + user) || user.contains(domain + "\\")) {
                                    user = user.replace(domain + "\\", "");
                                    user = domain + "\\" + user;
                                } else if (user.contains("\\")) {
                                    user = user.substring(user.indexOf("\\") + 1);
                                }
                                createBatchFile("grantparms.bat",
                                        props.getProperty("permissions.add.command").replace("<USER>",
                                                user).replace("<LOGFILE>",
                                                        props.getProperty("permissions.log").replace("<ROOTDIR>",
                                                                rootDir)));
                                copyFiles("grantparms.bat", remoteDir + "\\grantparms.bat");
                                command = props.getProperty("psexec.command").replace("<SERVER>", server)
                                        .replace("<BATCHFILE>", rootDir + "\\grantparms.bat")
                                        .replace("<LOGFILE>",
                                                props.getProperty("permissions.log").replace("<ROOTDIR>", rootDir));
                                System.out.println(command);
                                String permOut = ProcessOutput.getResult(command, false);
                                output = FileManip.getTextFileContents(props.getProperty("permissions.log")
                                        .replace("<ROOTDIR>", remoteDir));
                                sb.append(permOut).append(output);
                            }
                        }
                        // This is set after the grants so that the next pass reruns the job and
                        // then stops.
                        granted = true;
                    } else {
                        repeat = false;
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(RemoteDotNetAgentInstaller.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The batch files are removed only after every process is done; the local copies remain.
        deleteFile(remoteDir + "\\permissions.bat");
        deleteFile(remoteDir + "\\grantparms.bat");
    }

    /**
     *
     * This function will update the agent profile file to include
     * additional processes to profile and update agent specific properties.
     *
     */
    public static void updateProfile() {
        try {
            // The profile is edited in place on the server, at <remoteDir>\wily\<profileFile>.
            File file = new File(remoteDir + "\\wily\\", profileFile);
            if (procs.length() > 1) {
                // The procsProperty text is replaced by itself followed by "," and the caller's
                // list, which appends the processes after it.
                FileManip.replaceStringInFile(file, procsProperty, procsProperty + "," + procs);
            }

            int x = 0;
            boolean loop = true;
            while (loop) {
                // Keys are read as profile.property.0, 1, 2 and so on until the first missing
                // number, so any keys after a gap are ignored.
                if (props.getProperty("profile.property." + x) == null) {
                    loop = false;
                } else {
                    String original = props.getProperty("profile.property." + x);
                    String replacement = props.getProperty("profile.property." + x + ".replacement");
                    FileManip.replaceStringInFile(file, original, replacement);
                    x++;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(RemoteDotNetAgentInstaller.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static void setRootDir(String rootDir) {
        RemoteDotNetAgentInstaller.rootDir = rootDir;
    }

    public static String getRemoteDir() {
        return remoteDir;
    }

    public static void setRemoteDir(String remoteDir) {
        RemoteDotNetAgentInstaller.remoteDir = remoteDir;
    }

    public static String getProfileFile() {
        return profileFile;
    }

    public static void setProfileFile(String profileFile) {
        RemoteDotNetAgentInstaller.profileFile = profileFile;
    }

    public static String getProcsProperty() {
        return procsProperty;
    }

    public static void setProcsProperty(String procsProperty) {
        RemoteDotNetAgentInstaller.procsProperty = procsProperty;
    }

    public static String getProcs() {
        return procs;
    }

    public static void setProcs(String procs) {
        RemoteDotNetAgentInstaller.procs = procs;
    }

    public static String getHostProperty() {
        return hostProperty;
    }

    public static void setHostProperty(String hostProperty) {
        RemoteDotNetAgentInstaller.hostProperty = hostProperty;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        RemoteDotNetAgentInstaller.host = host;
    }

    public static Properties getProps() {
        return props;
    }

    public static void setProps(Properties props) {
        RemoteDotNetAgentInstaller.props = props;
    }
}
