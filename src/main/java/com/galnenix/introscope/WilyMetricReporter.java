/*
 * Formats one metric as the line <metric type="LongCounter" name="..." value="..."/>. Every
 * constructor except one prints that line to standard output as soon as it is called, so callers
 * create instances only for that effect. The four-argument constructor writes the line to a socket
 * instead. The static reportMetrics methods print the same line without creating an instance. A
 * boolean becomes 1 for true and 0 for false.
 */
package com.galnenix.introscope;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WilyMetricReporter {

    /**
     * Among the constructors, only the boolean one assigns a field (val); the others print their
     * arguments and leave these fields at their defaults unless the setters are used.
     */
    String metricName;
    int val;
    long value;
    boolean success;

    public WilyMetricReporter(String metricName, int val) {
        System.out.println("<metric type=\"LongCounter\" name=\"" + metricName + "\" value=\"" + val + "\"/>");
    }
        
    public WilyMetricReporter(String metricName, boolean success) {
        if(success){
            val = 1;
        }else{
            val = 0;
        }
        System.out.println("<metric type=\"LongCounter\" name=\"" + metricName + "\" value=\"" + val + "\"/>");
    }

    /**
     * Connects to host:port and writes the line without a trailing newline, then flushes and
     * closes the writer. If connecting or writing fails, the error is logged and nothing is
     * printed.
     */
    public WilyMetricReporter(String metricName, long val, String host, int port){
        PrintWriter out;
        Socket socket;
        try {
            socket = new Socket(host, port);
            out = new PrintWriter(socket.getOutputStream(), true);
            out.write("<metric type=\"LongCounter\" name=\"" + metricName + "\" value=\"" + val + "\"/>");
            out.flush();
            out.close();
        } catch (IOException ex) {
            Logger.getLogger(WilyMetricReporter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The text is inserted as it is, so a non-numeric string ends up in the value attribute.
     */
    public WilyMetricReporter(String metricName, String val) {
        System.out.println("<metric type=\"LongCounter\" name=\"" + metricName + "\" value=\"" + val + "\"/>");
    }

    public WilyMetricReporter(String metricName, long val) {
        System.out.println("<metric type=\"LongCounter\" name=\"" + metricName + "\" value=\"" + val + "\"/>");
    }

    public static void reportMetrics(String metricName, int val) {
        System.out.println("<metric type=\"LongCounter\" name=\"" + metricName + "\" value=\"" + val + "\"/>");
    }
    
    public static void reportMetrics(String metricName, long val) {
        System.out.println("<metric type=\"LongCounter\" name=\"" + metricName + "\" value=\"" + val + "\"/>");
    }
    
    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
