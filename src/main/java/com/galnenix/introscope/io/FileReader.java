/*
 * Loads a properties file, then checks a file in each listed directory and reports the outcome.
 * For each property whose value starts with two forward slashes or two backslashes, readFiles
 * reads the "filename" file in that directory, compares its trimmed text case-insensitively with
 * the "text" property, and reports Result (1 or 0) and Time in ms under plugin.name|key. main must
 * run loadProps first, because readFiles reads the shared props.
 */
package com.galnenix.introscope.io;

import com.galnenix.introscope.WilyMetricReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a given file in any number of directory
 * paths and reports result.
 */


public class FileReader {
 
    /**
     * Shared by loadProps and readFiles; loadProps is its only setter, so it stays null until
     * loadProps has run.
     */
    private static Properties props;
    
    public static void main(String[] args) {
        loadProps();
        readFiles();
    }
    
    private static void loadProps() {
        props = new Properties();
        // The path comes from a JVM option such as -Dprops=/opt/reader.properties.
        String propertiesFile = System.getProperty("props");
            
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            //Load properties file named by the "props" system property
            props.load(in);
        } catch (IOException ex) {
            Logger.getLogger(FileReader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private static void readFiles() {
        String file = props.getProperty("filename");
        // Trimmed because readFile's result is trimmed before the two are compared.
        String text = props.getProperty("text").trim(); //get a snippet of text contained within the file
        String plugin = props.getProperty("plugin.name").trim();
        
        Enumeration e = props.propertyNames();
        
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = props.getProperty(key);
            
            // The Java literal "\\\\" is two backslashes. Entries such as filename, text and
            // plugin.name are passed over here unless their values also start this way.
            if (value.startsWith("//") || value.startsWith("\\\\")) {
                try {
                    long start = System.currentTimeMillis();
                    String result = readFile(value, file).trim();
                    long stop = System.currentTimeMillis();
                    // The time covers opening and reading the whole file, in milliseconds.
                    long length = (stop - start);
                    
                    // For example, a file holding the single line "OK" reads as "OK\r\n", trims to
                    // "OK" and matches text "ok", so Result is 1.
                    if (result.equalsIgnoreCase(text)) {
                        new WilyMetricReporter(plugin + "|" +  key + ":Result", 1);
                    } else {
                        new WilyMetricReporter(plugin + "|" +  key + ":Result", 0);
                    }
                    
                    new WilyMetricReporter(plugin + "|" +  key + ":Time", length);
                    
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(FileReader.class.getName()).log(Level.SEVERE, null, ex);
                    
                    // A missing file reports Time 0 alongside Result 0, not the elapsed time.
                    new WilyMetricReporter(plugin + "|" + key + ":Time", 0);
                    new WilyMetricReporter(plugin + "|" + key + ":Result", 0);
                }
            }
        }
    }
    
    private static String readFile(String dir, String fileName) throws FileNotFoundException {
        
        StringBuilder text = new StringBuilder();
        // File(dir, fileName) inserts the separator itself, so dir needs no trailing slash.
        Scanner in = new Scanner(new File(dir, fileName));
        
        while (in.hasNextLine(  )) 
        {
            text.append(in.nextLine(  ) + "\r\n");
        }
        
        in.close(  );
        
        return text.toString();
    }
}
