package com.galnenix.introscope.http;

import com.galnenix.introscope.WilyMetricReporter;
import com.galnenix.util.http.HTTPRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Utility to perform very basic HTTP or HTTPS tests.  Basically checks that the host is 
 * up and responding to requests.
 */

public class HTTPTester {
    
    /**
     * Shared state that main fills once, from either a properties file or the URL list, before any
     * request is made.
     */
    private static Properties props = new Properties();
    private static String propsFile;
    private static ArrayList<String> urls = new ArrayList<String>();
    
    private static String user = "";
    private static String password = "";
    private static String host = "";
    private static String domain = "";
    private static boolean auth = false;
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        
        /* The user must have passed in property file info */
        if (args.length > 0) {
            
            /* This is a property file */
            if (args[0].contains("properties")) {
            
                // Only read when the first argument contains "properties"; the file path is then
                // the second argument.
                propsFile = args[1]; //get the file name of the properties file
                
                /* Load property file values */
                loadProps();
            }
            /* Or just the URLs were passed in */
            else {
                String[] sites = args[0].split(",");
                
                for (String site: sites) {
                    urls.add(site);
                }
            }
            
            for (String url: urls) {
                
                /* Request the URL */
                HTTPRequest request = new HTTPRequest(url, 60000, auth, user, password, host, domain);
                
                /* Replace the URL's : with a _ */
                url = url.replace(":", "_");
                
                /* Report success or error */
                new WilyMetricReporter("URL Monitor|" + url + ":Success", request.isSuccess());
                new WilyMetricReporter("URL Monitor|" + url + ":Time (ms)", request.getTime());
                new WilyMetricReporter("URL Monitor|" + url + ":Return Code", request.getReturnCode());
                
            }
        }
    }
    
    /* Load the property file values */
    public static void loadProps() {
        try (FileInputStream in = new FileInputStream(propsFile)) {
            props.load(in);
            Enumeration e = props.propertyNames();
            
            while (e.hasMoreElements()) {
                String name = e.nextElement().toString();
                
                //Find all the properties that start with "url" and add to urls list
                if (name.toLowerCase().startsWith("url")) {
                    // Every key whose lower-cased name starts with "url" is a target, e.g. url1 or
                    // URL_main; order follows the Properties enumeration, not the file.
                    urls.add(props.getProperty(name));
                }
            }
            
            /* Get credentials if they exist */
            if (props.getProperty("user") != null) {
                // Authentication turns on only when "user" is present; password, domain and host
                // are each null if absent.
                user = props.getProperty("user");
                password = props.getProperty("password");
                domain = props.getProperty("domain");
                host = props.getProperty("host");
                auth = true;
            }
            
        } catch (IOException ex) {
            // On a load failure the URL list stays empty, so main reports nothing.
            Logger.getLogger(HTTPTester.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
}
