/*
 * Runs a fixed trunk query command, collects its standard output, then parses it into metric XML
 * lines printed to stdout. getCommandOutput must finish before reportToEM, which only parses the
 * returned text. For each blank-line-separated block that mentions "inservice", it prints three
 * LongCounter lines: Total, Idle and Active. If the command cannot run, the error is logged and an
 * empty string is parsed, so nothing is printed.
 */
package com.galnenix.introscope.ivrreporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main driver class for IVR trunk reporting from the dirTalk front end
 */

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        
        // The command's output is read fully before parsing; an IOException leaves it as "".
        String output = getCommandOutput();
        reportToEM(output);
        
    }
    
    /* Submit a command line operation and gather the results */
    private static String  getCommandOutput() {
        
        StringBuilder builder = new StringBuilder();
            
            try {
                
                Runtime runtime = Runtime.getRuntime();
                
                // Runtime.exec splits this single string on whitespace into the program and its
                // arguments.
                Process process = runtime.exec("/usr/lpp/dirTalk/sw/bin/wvrtrunk -q -t all");
                
                String line = "";
                
                InputStream inputStream = process.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                
                // Reads standard output until the process closes it; standard error is not read.
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                              
                inputStreamReader.close();
                inputStream.close();
                reader.close();
                
                // Called only after all output has been read, so nothing is lost.
                process.destroy();
                
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }

            return builder.toString();
        
    }
    
    /* Parse the results and convert into Introscope messages */
    private static void reportToEM(String text) {
        
        // Blocks are split on a blank line and lowercased, so keyword matches ignore case.
        String[] blocks = text.split("\n\n");
        
        for (int i = 0; i < blocks.length; i++) {
            String block = blocks[i].toLowerCase();
            
            if (block.indexOf("inservice") != -1) {
                int total = 0;
                int active = 0;
                int idle = 0;
                int trunk = 0;
                
                // The trunk number is the text between the first space and the first colon, e.g.
                // "trunk 3: inservice" gives 3.
                trunk = Integer.parseInt(block.substring(block.indexOf(" ") + 1, block.indexOf(":")));
                
                // Each counter is the first run of digits after its keyword, e.g. "total 24" gives
                // 24; a counter whose keyword is absent stays 0.
                Pattern pattern = Pattern.compile("\\d+");
                Matcher matcher = null;
                
                if (block.indexOf("total") != -1) {
                    // The offsets 6, 5 and 7 are the lengths of "total ", "idle " and "active ",
                    // which skip past each keyword.
                    matcher = pattern.matcher(block.substring(block.indexOf("total ") + 6, block.length()));
                    matcher.find();
                    total = Integer.parseInt(matcher.group());
                }

                if (block.indexOf("idle") != -1) {
                    matcher = pattern.matcher(block.substring(block.indexOf("idle ") + 5, block.length()));
                    matcher.find();
                    idle = Integer.parseInt(matcher.group());
                } 
                
                if (block.indexOf("active") != -1) {
                    matcher = pattern.matcher(block.substring(block.indexOf("active ") + 7, block.length()));
                    matcher.find();
                    active = Integer.parseInt(matcher.group());
            
                } else if (block.indexOf("total") != -1 && block.indexOf("idle") != -1) {
                    // With no "active" figure, it is derived, e.g. total 24 and idle 20 give
                    // active 4.
                    active = total - idle;
                }
                
                //Send to EM
                
                System.out.println("<metric type=\"LongCounter\" name=\"Trunk " + trunk + ":Total\" value=\"" + total + "\"/>");
                // Each trunk prints all three lines, even when a value is 0, named after the
                // number, e.g. Trunk 3:Idle.
                System.out.println("<metric type=\"LongCounter\" name=\"Trunk " + trunk + ":Idle\" value=\"" + idle + "\"/>");
                System.out.println("<metric type=\"LongCounter\" name=\"Trunk " + trunk + ":Active\" value=\"" + active + "\"/>");
                
                
            }
        }
    }
}
