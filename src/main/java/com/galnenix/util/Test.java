/*
 * Opens a TCP socket to the metrics host on port 8000, writes one XML metric element for a log
 * counter, then flushes and closes the writer.
 */
package com.galnenix.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;

public class Test {

    public static void main(String[] args) throws MalformedURLException, IOException {
        Socket socket = new Socket("metrics-host.example", 8000); // Blocks until a
                                                                  // connection
                                                                  // occurs:
        PrintWriter out = new PrintWriter(socket.getOutputStream(),true);
        // The PrintWriter's autoflush applies only to println, printf and format, not write, so
        // the explicit flush below is what pushes this element out.
        out.write("<metric type=\"LongCounter\" name=\"Log Monitor|Mobile Logins:Count\" value=\"5\"/>");
        out.flush();
        out.close();

    }

}
