/*
 * Checks each Windows service named in a comma-separated first argument and reports whether it is
 * running as a "Services|<name>:Running" metric.
 */
package com.galnenix.introscope.process;

import com.galnenix.introscope.WilyMetricReporter;
import com.galnenix.util.process.WinService;

public class ServiceChecker {

    public static void main(String[] args) {
        if (args.length > 0 && null != args[0]) {
            String[] names = args[0].split(",");
            for (String name : names) {
                WinService svc = new WinService(name);
                new WilyMetricReporter("Services|" + name + ":Running", svc.isRunning());
            }
        }

    }

}
