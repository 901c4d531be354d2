/*
 * Checks one file per instance, so it can be handed to a thread. run reads directory/file,
 * compares the trimmed text case-insensitively with the expected text, and reports
 * ISILON|name:Result as 1 or 0, plus :Time in ms. A missing file reports 0 for both. The fields
 * are set only in the constructor.
 */
package com.galnenix.introscope.io;

import com.galnenix.introscope.WilyMetricReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkerThread implements Runnable {
    private String name;
    private String directory;
    private String file;
    private String text;
    
    
    public WorkerThread(String name, String directory, String file, String text) {
        this.name = name;
        this.directory = directory;
        this.file = file;
        this.text = text;
    }
    
    public void run() {
        try {
            long start = System.currentTimeMillis();
            String result = readFile(directory, file).trim();
            long stop = System.currentTimeMillis();
            long length = (stop - start);
            
            if (result.equalsIgnoreCase(text)) {
                new WilyMetricReporter("ISILON|" + name + ":Result", 1);
            } else {
                new WilyMetricReporter("ISILON|" + name + ":Result", 0);
            }
            
            new WilyMetricReporter("ISILON|" + name + ":Time", length);
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(WorkerThread.class.getName()).log(Level.SEVERE, null, ex);

            new WilyMetricReporter("ISILON|" + name + ":Time", 0);
            new WilyMetricReporter("ISILON|" + name + ":Result", 0);
        }
        
    }
    
    private String readFile(String directory, String file) throws FileNotFoundException {
        
        StringBuilder text = new StringBuilder();
        Scanner in = new Scanner(new File(directory, file));
        
        while (in.hasNextLine(  )) 
        {
            // Lines are rejoined with CRLF; run trims the last one, so a file holding "OK" matches
            // text "ok".
            text.append(in.nextLine(  ) + "\r\n");
        }
        
        in.close(  );
        
        return text.toString();
    }

}
