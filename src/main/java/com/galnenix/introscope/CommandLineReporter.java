/*
 * Runs shell commands and prints each one's numeric output as a metric line. When the system
 * property props names a properties file, every key in it is a metric name and its value is the
 * command to run. Without props, the first argument is the metric name and the second is the
 * command, so both must be given. getCommandOutput runs a command through the platform shell and
 * returns its trimmed standard output. main parses that output as an int, using 0 for empty
 * output, and passes it to WilyMetricReporter, which prints the line.
 */
package com.galnenix.introscope;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandLineReporter {

    /**
     * Filled by loadProps and read only in main's props branch; it stays null until loadProps
     * runs.
     */
    public static Properties props;

    public static void main(String[] args) {
        if (null != System.getProperty("props")) {
            loadProps();
            Enumeration e = props.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String result = getCommandOutput(props.getProperty(key));
                int val = 0;
                if(result != null){
                    if(!result.equals("") && !result.isEmpty()){
                        try {
                            // Output must be exactly one integer after trimming: "42" gives 42,
                            // while "4 2" or two output lines throw here.
                            val = Integer.parseInt(result);
                        } catch (NumberFormatException ex) {
                            // Output that is no single number reports nothing for this key; the others still run.
                            Logger.getLogger(CommandLineReporter.class.getName()).log(Level.SEVERE, null, ex);
                            continue;
                        }
                    }else{
                        val= 0;
                    }
                }
                new WilyMetricReporter(key, val);
            }

        } else {
            String metric = args[0];
            String command = args[1];
            String result = getCommandOutput(command);
            int val = 0;
            if(!result.equals("") && !result.isEmpty() && result != null){
                val = Integer.parseInt(result);
            }
            new WilyMetricReporter(metric, val);
        }
    }

    private static String getCommandOutput(String command) {
        String[] cmds = new String[3];
        // The shell is chosen by OS name, and the whole command goes in as one shell argument, so
        // pipes and redirects inside it work: "ls | wc -l" runs as /bin/sh -c "ls | wc -l".
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            cmds[0] = "cmd";
            cmds[1] = "/c";

        } else {
            cmds[0] = "/bin/sh";
            cmds[1] = "-c";
        }
        cmds[2] = command;

        StringBuilder output = new StringBuilder();
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(cmds);
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(
                    inputStream);
            BufferedReader reader = new BufferedReader(
                    inputStreamReader);
            String line;
            // Only standard output is read, line by line, until the process closes it; standard
            // error is not captured.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            inputStreamReader.close();
            inputStream.close();
            reader.close();
            process.destroy();
        } catch (IOException ex) {
            Logger.getLogger(CommandLineReporter.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        // Trimming drops the newline appended after the last line; after an IOException, whatever
        // was read so far is returned, which may be "".
        return output.toString().trim();
    }

    public static void loadProps() {
        props = new Properties();
        String propertiesFile = System.getProperty("props");
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        } catch (IOException ex) {
            Logger.getLogger(CommandLineReporter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Splits on every single space, so "a  b" yields "a", "", "b", and quoted arguments are split
     * as well.
     */
    public static String[] splitCommand(String command){
        return command.split(" ");
    }
}
