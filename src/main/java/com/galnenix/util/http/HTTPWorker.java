/*
 * Fetches a URL as text: every overload delegates to the six-argument form with defaults, namely
 * host "localhost", a 60000 ms timeout for the credentials form and 300000 ms for the URL-only
 * form. The six-argument form builds an HTTPRequest and returns its getResponse().
 */
package com.galnenix.util.http;

public class HTTPWorker {

    public static String getUrlAsText(String url, int timeout, String user, String password, String host, String domain) {
        HTTPRequest request = null;
        // The boolean passed to HTTPRequest is true only when a user is given; password, host and
        // domain are passed through either way.
        if (null != user) {
            request = new HTTPRequest(url, timeout, true, user, password, host, domain);
        } else {
            request = new HTTPRequest(url, timeout, false, user, password, host, domain);
        }

        return request.getResponse();
    }

    public static String getUrlAsText(String url, int timeout, String user, String password, String domain) {
        return getUrlAsText(url, timeout, user, password, "localhost", domain);
    }

    public static String getUrlAsText(String url, String user, String password, String domain) {
        return getUrlAsText(url, 60000, user, password, "localhost", domain);
    }

    public static String getUrlAsText(String url, int timeout) {
        return getUrlAsText(url, timeout, null, null, null, null);
    }

    public static String getUrlAsText(String url) {
        return getUrlAsText(url, 300000, null, null, null, null);
    }
}
