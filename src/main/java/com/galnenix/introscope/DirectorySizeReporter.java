/*
 * Reports the size of the directory in the second argument as a metric named by the first.
 */
package com.galnenix.introscope;

import com.galnenix.util.io.DirUtils;

import java.io.File;

public class DirectorySizeReporter {
    public static void main(String[] args){
        
        String metric = args[0];
        String dir = args[1];
        
        WilyMetricReporter.reportMetrics(metric, DirUtils.sizeOfDirectory(new File(dir)));   
    }
}
