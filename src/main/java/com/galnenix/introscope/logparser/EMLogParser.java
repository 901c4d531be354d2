package com.galnenix.introscope.logparser;

import com.galnenix.util.io.FileManip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom log parser for EM logs
 * 
 */

public class EMLogParser {
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Always parses this fixed log path and prints CSV as time,user,command,address.
        ArrayList<CLWEntry> entries = getCLWEntries("M:/cawily/logs/EMService.log");
        
        for (CLWEntry entry: entries) {
            System.out.println(entry.getTime() + "," + entry.getUser() + "," + entry.getCommand() + "," + entry.getAddress());
        }
    }
    
    /**
     * Parse log file and return information about commandline work station users
     * 
     * @param file
     * @return 
     */
    public static ArrayList getCLWEntries(String file) {
        ArrayList<CLWEntry> entries = new ArrayList<CLWEntry>();
        String text = "";
        
        //Load file
        try {
            // On a read failure text stays "", which splits into one empty line and yields no
            // entries.
            text = FileManip.getTextFileContents(file);
            
        } catch (IOException ex) {
            Logger.getLogger(EMLogParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        //Read line by line
        String[] lines = text.split("\n");
        
        
        // A connection line must contain 'User "', '" connected successfully', "Address=", ",
        // Type=socket" and at least 28 characters before "[INFO]"; the time is the 27 characters
        // ending one before "[INFO]".
        for (int x = 0; x < lines.length; x++) {
            
            //Find connection entries
            if (lines[x].contains("Command Line Work Station User") && lines[x].contains(" connected")) {
                //Get user name
                String user = lines[x].substring(lines[x].indexOf("User \"") + 6, lines[x].indexOf("\" connected successfully"));
                //Get time
                String time = lines[x].substring(lines[x].indexOf("[INFO]") - 28, lines[x].indexOf("[INFO]") - 1);
                //Get address
                String address = lines[x].substring(lines[x].indexOf("Address=") + 8, lines[x].indexOf(", Type=socket"));  
                //Get command they're running
                String command = "UNKNOWN";
                
                //Check the next two lines as the command may not follow directly
                if (x + 1 < lines.length && lines[x+1].contains("[Manager.CLW] Execute command:")) {
                
                    // Everything after "command:" is the command, e.g. "... Execute command: list
                    // agents" gives "list agents".
                    String[] split = lines[x+1].split("command:");
                    command = split[1].trim();
                
                } else {
                    // The command line may be one or two lines after the connection; if neither
                    // matches, or the log ends first, the command stays UNKNOWN.
                    if (x + 2 < lines.length && lines[x+2].contains("[Manager.CLW] Execute command:")) {
                        String[] split = lines[x+2].split("command:");
                        command = split[1].trim();
                    }
                }
                
                // The constructor order is user, address, command, time, which differs from the
                // printed order.
                entries.add(new CLWEntry(user, address, command, time));
            }
        }
        
        return entries;
    }
}
