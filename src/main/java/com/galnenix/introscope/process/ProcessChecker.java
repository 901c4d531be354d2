package com.galnenix.introscope.process;

import com.galnenix.introscope.WilyMetricReporter;
import com.galnenix.util.process.PID;
import com.galnenix.util.process.WinProcess;

/**
 * This class is design to be run from the commandline and will take in a a commandline flag.  The flag should
 * be a comma-separated list of the names of processes to check against.  One or many can be passed in.
 */
public class ProcessChecker {

    /**
     * Takes a comma-separated list of process names from the first argument and reports metrics
     * per name, e.g. "Processes|java:Running" and "Processes|java:Count".
     */
    public static void main(String[] args) {
        if (args.length > 0 && null != args[0]) {
            String[] names = args[0].split(",");
            for (String name : names) {
                WinProcess proc = new WinProcess(name);
                new WilyMetricReporter("Processes|" + name + ":Running", proc.isRunning());
                new WilyMetricReporter("Processes|" + name + ":Count", proc.getCount());
                if (proc.isRunning()) {
                    PID[] pids = proc.getPIDs();
                    // Several instances each get a numbered node starting at 1, e.g.
                    // "Processes|java|Instance 2:PID"; a single instance reports directly under
                    // the process name.
                    if (proc.getCount() > 1) {
                        for (int x=0; x<pids.length; x++){
                            new WilyMetricReporter("Processes|" + name + "|Instance " + (x+1) + ":PID", pids[x].getPid());
                            new WilyMetricReporter("Processes|" + name + "|Instance " + (x+1) + ":Memory Usage (kb)", pids[x].getMem());
                        }
                    } else {
                        new WilyMetricReporter("Processes|" + name + ":PID", pids[0].getPid());
                        new WilyMetricReporter( "Processes|" + name + ":Memory Usage (kb)", pids[0].getMem());
                    }

                }
            }
        }

    }

}
