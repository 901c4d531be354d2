/*
 * Reads a properties file named by the system property "props" and checks each listed server over
 * HTTP or HTTPS. The URL is built from "secure" and "context", and the response code is judged
 * against HTTP 200 and then at most one configured rule. Each failing check writes its own text
 * into the shared message field, which sendEmail then extends with the link and mails using the
 * smtp.* properties. Properties must be present, through loadProps, the Properties constructor or
 * setProps, before testServer runs, because every check reads them.
 */
package com.galnenix.util.http;

import com.galnenix.util.mail.EasyMail;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;

public class HTTPRequestMonitor {

    /**
     * Filled by loadProps from the comma-separated "servers" property; it stays null until then
     * and is not set by the Properties constructor.
     */
    private String[]   servers;
    private Properties props;
    /**
     * Holds the failure text for the most recent failed check; every path that returns false from
     * a connection method assigns it first, so sendEmail always describes the server just checked.
     */
    private String     message;

    public HTTPRequestMonitor() {

    }

    /**
     * Checks each configured server and mails when one fails, e.g. -Dprops=monitor.properties.
     */
    public static void main(String[] args) throws IOException {
        HTTPRequestMonitor monitor = new HTTPRequestMonitor();
        // Must run before getServers, which returns null until the properties have been loaded.
        monitor.loadProps();
        for (String server : monitor.getServers()) {
            // Passing true means a failing server triggers an email before the loop moves on to
            // the next server.
            monitor.testServer(server, true);
        }
    }

    public HTTPRequestMonitor(Properties props) {
        this.props = props;
    }
    
    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }


    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * @return the props
     */
    public Properties getProps() {
        return props;
    }

    /**
     * @param props the props to set
     */
    public void setProps(Properties props) {
        this.props = props;
    }

    /**
     * @return the servers
     */
    public String[] getServers() {
        return servers;
    }

    /**
     * @param servers
     *            the servers to set
     */
    public void setServers(String[] servers) {
        this.servers = servers;
    }
    
    /**
     * This wrapper method determines if the target server can be accessed via HTTP and if allowed, will send an email if it cannot
     * @throws MalformedURLException 
     */
    public void testServer(String server, boolean sendMail) throws MalformedURLException {
        URL url = null;
        boolean https = false;
        boolean success = false;
        String context = props.getProperty("context");

        if (null != props.getProperty("secure")) {
            if (props.getProperty("secure").equals("true")) {
                url = new URL("https://" + server + "/" + context);
                https = true;
            } else {
                url = new URL("http://" + server + "/" + context);
            }
        } else {
            url = new URL("http://" + server + "/" + context);
        }

        // Kept as text so the mail can include a link the reader can open to repeat the check.
        String link = url.toString();

        if (https) {
            success = httpsConnection(url, server);
        } else {
            success = httpConnection(url, server);
        }

        // A mail goes out only when the check failed and the caller asked for one.
        if (!success && sendMail) {
            sendEmail(server, link);
        }
    }
    
    /**
     * Uses the same URL rule as the mailing overload but returns the result instead of mailing; on
     * failure the reason is still available through getMessage.
     */
    public boolean testServer(String server) throws MalformedURLException {
        URL url = null;
        boolean https = false;
        String context = props.getProperty("context");

        if (null != props.getProperty("secure")) {
            if (props.getProperty("secure").equals("true")) {
                url = new URL("https://" + server + "/" + context);
                https = true;
            } else {
                url = new URL("http://" + server + "/" + context);
            }
        } else {
            url = new URL("http://" + server + "/" + context);
        }

        if (https) {
            return httpsConnection(url, server);
        } else {
            return httpConnection(url, server);
        }
    }
    
    public void loadProps() throws FileNotFoundException, IOException {
        props = new Properties();
        // The "props" system property must name a readable file; the try-with-resources block
        // closes the stream even when load throws.
        String propertiesFile = System.getProperty("props");
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        }
        // splitByWholeSeparator drops empty tokens but does not trim, so "a,,b" gives two servers
        // while "a, b" gives "a" and " b".
        servers = StringUtils.splitByWholeSeparator(props.getProperty("servers"), ",");
    }
    
    public void sendEmail(String serverName, String link) {
        // Appends to the text left by the failed check, so this depends on a connection method
        // having run first.
        message = message + "\n\nUse the link below to test this URL.\n" + link;
        String server = props.getProperty("smtp.server");
        String sender = props.getProperty("smtp.sender");
        String recipients = props.getProperty("smtp.recipients");
        String subject = serverName + " Monitoring Checks are Failing";
        // Mail errors are printed and not rethrown, so a failed send does not stop main from
        // checking the remaining servers.
        try {
            new EasyMail(subject, message, sender, recipients, server);
        } catch (AddressException ex) {
            ex.printStackTrace();
        } catch (MessagingException ex) {
            ex.printStackTrace();
        }
    }

    private boolean httpConnection(URL url, String server) {
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // 60000 ms is the 60-second limit quoted in the timeout message below.
            httpConnection.setReadTimeout(60000);

            // The first getResponseCode call sends the request; later calls in this method read
            // the same code.
            System.out.println("Response code is " + httpConnection.getResponseCode() + " for " + server + ".");
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                System.out.println("HTTP response is good for " + server + ".");
                return true;
            } else {
                // These rules are chained with else-if, so only the first configured one is
                // consulted; with response.code=302 and response.good.range=300-399 both set, a
                // 301 still fails.
                if (props.getProperty("response.code") != null) {
                    if (httpConnection.getResponseCode() == Integer.parseInt(props.getProperty("response.code"))) {
                        System.out.println("HTTP response is good for " + server + ".");
                        return true;
                    }
                } else if (props.getProperty("response.error.range") != null) {
                    // A value such as "500-599" splits into ["500", "599"] and both ends are
                    // inclusive, so 503 matches; a match fails the check with the configured
                    // smtp.message text, while no match falls through to the generic failure.
                    String[] ranges = StringUtils.splitByWholeSeparator(props.getProperty("response.error.range"), "-");
                    if (httpConnection.getResponseCode() >= Integer.parseInt(ranges[0])
                            && httpConnection.getResponseCode() <= Integer.parseInt(ranges[1])) {
                        message = "Check " + server + " for issues.  ";
                        message = message + props.getProperty("smtp.message");
                        return false;
                    }
                } else if (props.getProperty("response.good.range") != null) {
                    // With "200-299", a 204 passes; any code outside the range falls through to
                    // the generic failure below.
                    String[] ranges = StringUtils.splitByWholeSeparator(props.getProperty("response.good.range"), "-");
                    if (httpConnection.getResponseCode() >= Integer.parseInt(ranges[0])
                            && httpConnection.getResponseCode() <= Integer.parseInt(ranges[1])) {
                        System.out.println("HTTP response is good for " + server + ".");
                        return true;
                    }
                }
            }
        } catch (SocketTimeoutException ex) {
            message = "Check " + server + " for issues.  It did not respond to an HTTP request within 60 seconds.";
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            System.out.println("JAVA I/O Error!");
            ex.printStackTrace();
        }
        // Reached for codes no rule accepted and for I/O errors other than a timeout.
        message = "Check " + server + " for issues.  It is not responding to HTTP requests and may be down or hung.";
        return false;
    }

    /**
     * Follows the same rules as httpConnection with HTTPS wording; the cast holds because
     * testServer passes this method only URLs it built with the https scheme.
     */
    private boolean httpsConnection(URL url, String server) {
        try {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setReadTimeout(60000);

            System.out.println("Response code is " + httpsConnection.getResponseCode() + " for " + server + ".");
            if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                System.out.println("HTTP response is good for " + server + ".");
                return true;
            } else {
                if (props.getProperty("response.code") != null) {
                    if (httpsConnection.getResponseCode() == Integer.parseInt(props.getProperty("response.code"))) {
                        System.out.println("HTTP response is good for " + server + ".");
                        return true;
                    }
                } else if (props.getProperty("response.error.range") != null) {
                    String[] ranges = StringUtils.splitByWholeSeparator(props.getProperty("response.error.range"), "-");
                    if (httpsConnection.getResponseCode() >= Integer.parseInt(ranges[0])
                            && httpsConnection.getResponseCode() <= Integer.parseInt(ranges[1])) {
                        message = "Check " + server + " for issues.  ";
                        message = message + props.getProperty("smtp.message");
                        return false;
                    }
                } else if (props.getProperty("response.good.range") != null) {
                    String[] ranges = StringUtils.splitByWholeSeparator(props.getProperty("response.good.range"), "-");
                    if (httpsConnection.getResponseCode() >= Integer.parseInt(ranges[0])
                            && httpsConnection.getResponseCode() <= Integer.parseInt(ranges[1])) {
                        System.out.println("HTTP response is good for " + server + ".");
                        return true;
                    }
                }
            }
        } catch (SocketTimeoutException ex) {
            message = "Check " + server + " for issues.  It did not respond to an HTTPS request within 60 seconds.";
            ex.printStackTrace();
            return false;
        } catch (SSLHandshakeException ex) {
            System.out.println("SSL Certificate is invalid.  To get around this, add the certificate into the java keystore.");
            ex.printStackTrace();
        } catch (IOException ex) {
            System.out.println("JAVA I/O Error!");
            ex.printStackTrace();
        }
        message = "Check " + server + " for issues.  It is not responding to HTTPS requests and may be down or hung.";
        return false;
    }

}
