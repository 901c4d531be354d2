package com.galnenix.introscope.logparser;

import com.galnenix.introscope.WilyMetricReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;
import org.apache.commons.io.input.TailerListenerAdapter;

public class LogParser {
    
    /**
     * Keys are "<metric name>;<search text>"; values are hit counts since the last report.
     */
    public static HashMap<String, Integer> map = new HashMap<String, Integer>();
    //Users can provide texts to exclude from the log
    public static ArrayList<String> exclusions = new ArrayList<String>();
    
    public static Properties props;
    public static String log;
    public static String current;
    public static String future;
    public static String pattern;
    /**
     * Shared by loadProps and increment to step the date pattern forward.
     */
    public static GregorianCalendar gc = new GregorianCalendar();
    public static Date currentDate;
    public static char type;
    public static DateFormat sdf = null;
    public static int delay;
    public static boolean rotating = false;
    public static int port;
    
    public static Tailer tailer = null;
    public static Thread thread = null;
    public static TailerListener listener = null;
    
    public static void main(String[] args) {

        // Must be set before loadProps, which uses it to compute the next period's value.
        currentDate = gc.getTime();
        
        loadProps(args);
        
        // The tailer is built with end=true, so it starts at the current end of the file and
        // existing lines are not counted.
        listener = new MyTailerListener();
        
        //Create new log tailer instance
        tailer = new Tailer(new File(log), listener, delay * 1000, true);
        
        //Start new thread for tailer
        thread = new Thread(tailer);
        
        //Set daemon flag
        thread.setDaemon(true);
        
        //Start tailer
        thread.start();

        // With a 15 s sleep per pass, count reaching 4 checks for rotation about every 60 s.
        int count = 0;
        
        while (true) {
            
            count ++;
            
            if (rotating && count == 4) {
                
                // Rotation happens only once the next period's file exists; until then the current
                // file keeps being tailed.
                if (new File(log.replace(current, future)).exists()) {
                    
                    // Must run before the new tailer is built so that log already names the new
                    // file.
                    increment();
                    //Destroy tailer
                    tailer.stop();
                    thread.interrupt();
                    
                    //Create new tailer with updated log file
                    tailer = new Tailer(new File(log), listener, delay * 1000, true);
                
                    //Start new thread for tailer
                    thread = new Thread(tailer);

                    //Set daemon flag
                    thread.setDaemon(true);

                    //Start tailer
                    thread.start();
                }
                
                count = 0;
            }

            //Iterate through HashMap and report values to Introscope
            Iterator<String> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // The metric name is the key before ';'; each value is reported to localhost on
                // the given port and then zeroed, so it counts hits in about 15 s.
                // Held so that a hit counted meanwhile on the tailer thread is not lost to the reset.
                synchronized (map) {
                    new WilyMetricReporter(key.substring(0, key.indexOf(";")), map.get(key), "localhost", port);
                    //Reset counters back to 0
                    map.put(key, 0);
                }
            }
            try {
                Thread.sleep(15000);
            } catch (InterruptedException ex) {
                Logger.getLogger(LogParser.class.getName()).log(Level.SEVERE, null, ex);
            }
          
        }
    }
    
    public static void loadProps(String[] args) {
        
        props = new Properties();
        
        //CALL LogParser pattern=mypattern_MMddyyyy props=/opt/myprops log=/my/dir/ error_MMddyyyy.log increment=day delay=5
        
        String file = null;
        
        for (String arg: args) {
            
            // Arguments are name=value and matched by substring in this branch order; pattern must
            // come before log, since the log path substitution needs sdf.
            String[] split = arg.split("=");
            
            if (split[0].contains("pattern")) {
                pattern = split[1];
                sdf = new SimpleDateFormat(pattern);
                // current is the pattern formatted for now; future is the same pattern one day
                // later.
                current = sdf.format(gc.getTime());
                gc.setTime(currentDate);
                gc.add(Calendar.DATE, 1);
                //Get future value of parameter
                future = sdf.format(gc.getTime());
                rotating = true;
                
            } else if (split[0].contains("increment")) {
                 String increment = split[1];
                 
                if (increment.toLowerCase().contains("day")) {
                    type = 'D';
                    
                } else {
                    // Any increment value not containing "day" means hourly rotation.
                    type = 'H';
                    if (sdf != null) {
                        // The pattern set future a day on; the next hourly log is an hour on.
                        gc.setTime(currentDate);
                        gc.add(Calendar.HOUR_OF_DAY, 1);
                        future = sdf.format(gc.getTime());
                    }
                }
                                
            } else if (split[0].contains("log")) {
                
                if (sdf != null) {
                    // The pattern text inside the log path is replaced by the current formatted
                    // value, e.g. "error_MMddyyyy.log" with pattern MMddyyyy.
                    log = split[1].replace(pattern, current);
                    
                } else {
                    log = split[1];
                }
            }  else if (split[0].contains("delay")) {
                // Seconds; multiplied by 1000 for the Tailer's delay in milliseconds.
                delay = Integer.parseInt(split[1]);
            
            } else if (split[0].contains("props")) {
                
                file = split[1];
                
            } else if (split[0].contains("port")) {
                
                port = Integer.parseInt(split[1]);
                
            }
        }
        
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
            
            Enumeration e = props.propertyNames();
            
            //Add keys of interest to our map
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                String val = props.getProperty(key);
                
                // Keys containing "exclusion" hold texts to exclude; every other key becomes a
                // counter keyed "key;value" starting at 0.
                if (key.toLowerCase().contains("exclusion")) {
                    exclusions.add(val);
                    
                } else {               
                    map.put(key + ";" + val, 0);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(LogParser.class.getName()).log(Level.SEVERE, null, ex);
        }     
    }
    
    /**
     * Increment the date by increment amount
     */
    public static void increment() {
        
        // The new path is found by replacing the current formatted value with the future one.
        log = log.replace(current, future);
        
        System.out.println("New log to parse: " + log);
        
        current = future;
 
        try {
            // Parsing the formatted value drops whatever the pattern does not hold, e.g. a
            // day-only pattern gives midnight of that day.
            currentDate = sdf.parse(future);
        } catch (ParseException ex) {
            Logger.getLogger(LogParser.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        if (type == 'D') {
            
            gc.setTime(currentDate);
            gc.add(Calendar.DATE, 1);
            
            future = sdf.format(gc.getTime());
            currentDate = gc.getTime();
            
        } else {
            
            gc.setTime(currentDate);
            gc.add(Calendar.HOUR_OF_DAY, 1);
            future = sdf.format(gc.getTime());
            currentDate = gc.getTime();
        }
        
        future = sdf.format(gc.getTime());
    }
    
    /**
     * handle runs on the tailer thread once for each new line.
     */
    public static class MyTailerListener extends TailerListenerAdapter 
    {
        @Override
        /* Parse through each handled log line */
        public void handle(String line) 
        {
            
            Iterator<String> iter = map.keySet().iterator();
            boolean excluded = exclusions.stream().anyMatch(line::contains);
                
            while (iter.hasNext()) {
                String key = iter.next();
                // The search text is everything after the first ';', e.g. "Errors;ERROR" gives
                // "ERROR".
                String s = key.substring(key.indexOf(";") + 1, key.length());
                
                // A line matching several search texts increments each of them.
                if (line.contains(s) && !excluded) {

                    synchronized (map) {
                        map.put(key, map.get(key) + 1);
                    }

                } else if (excluded) {

                    // An excluded line counts for no key; the first key to reach it blocks this
                    // thread for 60 s, replaces the tailer and ends the line.

                    try {
                        //Wait 1 min before restarting the tailer
                        Thread.sleep(60000);

                    } catch (InterruptedException ex) {
                        Logger.getLogger(LogParser.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    // The new tailer starts at the end of the file, so lines written
                    // during the wait are not counted.
                    tailer.stop();
                    thread.interrupt();

                    //Create new tailer with updated log file
                    tailer = new Tailer(new File(log), listener, delay * 1000, true);

                    //Start new thread for tailer
                    thread = new Thread(tailer);

                    //Set daemon flag
                    thread.setDaemon(true);

                    ///Start tailer
                    thread.start();
                    return;
                }
            }
        }
    }
}
