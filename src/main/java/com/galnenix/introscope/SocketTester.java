/*
 * Times a TCP connection to the host and port given in the first two arguments. It prints the
 * duration in milliseconds and the success flag as metrics under Socket|<host>. If connecting
 * fails, it logs the error and reports 0 ms and success 0. With fewer than two arguments it prints
 * nothing.
 */
package com.galnenix.introscope;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketTester {

    public int time;

    public static void main(String[] args) {
        if (args.length > 1) {
            Socket socket;
            try {
                long start = System.currentTimeMillis();
                socket = new Socket(args[0], Integer.parseInt(args[1]));
                long stop = System.currentTimeMillis();
                // The timing covers only the Socket constructor, which includes name lookup and
                // the connect.
                long length = (stop - start);
                new WilyMetricReporter("Socket|" + args[0] + ":Time (ms)", length);
                new WilyMetricReporter("Socket|" + args[0] + ":Success", socket.isConnected());
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketTester.class.getName()).log(Level.SEVERE, null, ex);
                new WilyMetricReporter("Socket|" + args[0] + ":Time (ms)", 0);
                new WilyMetricReporter("Socket|" + args[0] + ":Success", false);
            }
        }   
    }
}
