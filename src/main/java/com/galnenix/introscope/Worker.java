/*
 * Prints a fixed test metric of 100, then the byte size of C:/dev as computed by Commons IO.
 */
package com.galnenix.introscope;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class Worker {
    public static void main(String[] args) {
        String metric = "Test:Metric";
        int val = 100;
        WilyMetricReporter.reportMetrics(metric, val);
        System.out.println(FileUtils.sizeOfDirectory(new File("C:/dev")));
    }
    
}
