/*
 * Performs one GET in the constructor and keeps its outcome in four fields that the getters only
 * read back. The same timeout applies to connecting, to reading and to waiting for a connection
 * from the client's pool. The client is built, used and closed within that call, so nothing is
 * reused or retried.
 */
package com.galnenix.util.http;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Makes one GET request at construction and keeps its outcome. With auth, NTLM credentials are
 * built from user, password, host (the workstation) and domain.
 */
public class HTTPRequest {

    private boolean success;
    private long time;
    private int returnCode;
    private String response;

    public HTTPRequest(String url, int timeout, boolean auth, String user, String password, String host, String domain) {
        // The timeout, in milliseconds, applies to each phase on its own, so a whole request can
        // last longer than timeout.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build();
        HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(config);
        if (auth) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new NTCredentials(user, password, host, domain));
            builder.setDefaultCredentialsProvider(credentials);
        }
        // Timing starts before the client is built, so time covers client setup, the request and
        // reading the body, and it is set even when the request fails.
        long start = System.currentTimeMillis();
        try (CloseableHttpClient client = builder.build();
                CloseableHttpResponse answer = client.execute(new HttpGet(url))) {
            returnCode = answer.getStatusLine().getStatusCode();
            response = EntityUtils.toString(answer.getEntity());
            // Only status 200 counts as success; any other status still keeps its code and body.
            success = returnCode == HttpStatus.SC_OK;
        } catch (IOException ex) {
            Logger.getLogger(HTTPRequest.class.getName()).log(Level.SEVERE, null, ex);
        }
        time = System.currentTimeMillis() - start;
    }

    public boolean isSuccess() {
        return success;
    }

    public long getTime() {
        return time;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getResponse() {
        return response;
    }
}
