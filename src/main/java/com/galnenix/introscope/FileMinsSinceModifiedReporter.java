/*
 * Finds the most recently modified file in a fixed log directory whose name contains a fixed
 * substring. It prints that file's timestamp, then its age in seconds, then a metric line with the
 * same age. It reports nothing if the path is not a directory or no file name matches.
 */
package com.galnenix.introscope;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileMinsSinceModifiedReporter {
    public static void main(String[] args){
    String metric = "FileSecondsSinceModified";
    String dir = "//scheduler-host.example/d$/Program Files/ExampleVendor/RoutingAgent_V2_Opt_R1/RoutingAgentRuntime/Log";
    String fileRegex = "routerLog";
    
    File directory = new File(dir);
    if(directory.isDirectory()){
        File[] files;
        ArrayList<Long> times = new ArrayList<Long>();
        files = directory.listFiles();
        for(File f : files){
            // This is a plain substring test, not a regular expression.
            if(f.getName().contains(fileRegex)){
                times.add(f.lastModified());
            }
        }
        
        if(times.isEmpty()){
            return;
        }
        // Timestamps sort ascending, so the last entry is the newest.
        Collections.sort(times);
        Long last = times.get(times.size() - 1);
        System.out.println(last);
        System.out.println((System.currentTimeMillis() - last) / 1000);
        WilyMetricReporter.reportMetrics(metric, (System.currentTimeMillis() - last) / 1000);
    }
    }
}
