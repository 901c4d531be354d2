package com.galnenix.introscope.captcha;

import com.galnenix.introscope.WilyMetricReporter;
import com.galnenix.util.process.ProcessOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CaptchaIPCheck {

    public static void main(String[] args) {
        /** Report Captcha New IP Ranges to Wily **/
        try
        {
            /** Add old IP Ranges to an ArrayList **/
            ArrayList<String> ipList = new ArrayList<>();
            for(String ip : args)
                ipList.add(ip);

            /** Query DNS for a list of IP Ranges from Google **/
            String cmd = "nslookup -type=TXT _netblocks.google.com";
            String result = ProcessOutput.getResult(cmd, false);
            // The 8 skips the opening quote, "v=spf1" and the space after it, so the text runs
            // from the first entry up to " ~all". Only IOException is caught, so a reply without
            // both markers makes substring throw and ends main.
            result = result.substring(result.indexOf("\"v=spf1 ")+8, result.indexOf(" ~all\""));
            String ips[] = result.split(" ");
            
            /** For each item from DNS Query, check if it's in the old IP Range array. If not consider it new. **/
            int count = 0;
            // Counts DNS entries with no exact string match in args. Example: args "a b" and DNS
            // "a c d" give 2.
            for(String ip : ips)
                if(!ipList.contains(ip))
                    count++;
            WilyMetricReporter.reportMetrics("Captcha:New IP Ranges", count);
        } catch (IOException ex)
        {
            Logger.getLogger(CaptchaIPCheck.class.getName()).log(Level.SEVERE, null, ex);
            // On failure, Plugin Error gets 1 and no new-range count is reported.
            WilyMetricReporter.reportMetrics("Plugin Error", 1);
        }

    }
}
