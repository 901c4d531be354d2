/*
 * Runs TNSPing against the name in the first argument and prints its time and success as
 * TNSPing|<name> metrics.
 */
package com.galnenix.introscope;

import com.galnenix.util.network.TNSPing;

public class TNSPingServer {

    public static void main(String[] args) {
        if (null != args[0]) {
            TNSPing ping = new TNSPing(args[0]);
            new WilyMetricReporter("TNSPing|" + args[0] + ":Average", ping.getTime());
            new WilyMetricReporter("TNSPing|" + args[0] + ":Success", ping.isSuccess());
        }
    }
}
