/*
 * Pings the host named in the first argument and prints six metrics under Ping|<host>. They are
 * minimum, maximum, average, lost packets, lost-packet percentage and success. Ping takes the
 * measurements and each WilyMetricReporter constructor prints one line.
 */
package com.galnenix.introscope;

import com.galnenix.util.network.Ping;

public class PingServer {

    public static void main(String[] args) {
        if (null != args[0]) {
            Ping ping = new Ping(args[0]);
            new WilyMetricReporter("Ping|" + args[0] + ":Minimum", ping.getMin());
            new WilyMetricReporter("Ping|" + args[0] + ":Maximum", ping.getMax());
            new WilyMetricReporter("Ping|" + args[0] + ":Average", ping.getAvg());
            new WilyMetricReporter("Ping|" + args[0] + ":Lost Packets", ping.getLostPackets());
            new WilyMetricReporter("Ping|" + args[0] + ":Lost Packet %", ping.getLostPercentage());
            new WilyMetricReporter("Ping|" + args[0] + ":Success", ping.isSuccess());
        }   
    }
}
