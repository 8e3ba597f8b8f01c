/*
 * Runs body-carrying requests through an Apache HttpClient, logs each response status and drains
 * the response entity before returning the response. Subclasses reuse execute, status and the 500
 * threshold.
 */
package com.obvaria.esb.client;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHttpClient {
    private HttpClient client;
    /**
     * Lower bound of the server error range; ExponentialBackoffClient retries any status at or
     * above it.
     */
    protected int INTERNAL_SERVER_ERROR_STATUS = 500;
    private Logger logger;

    public BaseHttpClient(HttpClient httpClient) {
        logger = LoggerFactory.getLogger(BaseHttpClient.class.getName());
        this.client = httpClient;
    }

    public HttpResponse execute(HttpEntityEnclosingRequestBase method) throws IOException {
        HttpResponse response = null;
        try {

            response = client.execute(method);
            logger.info("Response Status: " + status(response));
            return response;
        } finally {
            // Runs whether or not client.execute throws; after a throw, response is still null,
            // and consumeResponse skips a null response.
            consumeResponse(response);
        }
    }

    protected void consumeResponse(HttpResponse response) {
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    public boolean isSuccess(HttpResponse response) {
        // Only exactly 200 counts, so a 201 or 204 response returns false.
        return response != null && status(response) == 200;
    }

    public int status(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }
}
