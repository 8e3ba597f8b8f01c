/*
 * Retries a request until the server answers with a status below 500. Between attempts it sleeps
 * for a delay that grows geometrically from an initial value up to a cap. execute drives the loop
 * through shouldRetry, waitWithBackOffTime, getBackOffTime and sleep. An interrupt during the
 * sleep is restored, so the loop's interrupt check ends the retries.
 */
package com.obvaria.esb.client;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExponentialBackoffClient extends BaseHttpClient {

    private long initialExpiryTimeInMs = 10;
    private int backoffRate = 2;
    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = ONE_SECOND * 60;
    private double maximumExpiryTimeInMs = ONE_MINUTE;
    private Logger logger;

    public ExponentialBackoffClient(HttpClient httpClient) {
        super(httpClient);
        logger = LoggerFactory.getLogger(ExponentialBackoffClient.class);
        // Logs the field defaults at construction; values set later through the setters are not
        // logged.
        logger.info("Configured Exponential Backoff Client with BackOffRate:{}, InitialExpiry: {}, MaximumExpiry:{}",
                backoffRate, initialExpiryTimeInMs, maximumExpiryTimeInMs);

    }

    @Override
    public HttpResponse execute(HttpEntityEnclosingRequestBase method) {
        HttpResponse response = null;
        int failedAttempts = 0;
        // A null response means no attempt has succeeded yet, so the loop runs at least once
        // unless the thread is interrupted; an interrupt ends the retries.
        while (shouldRetry(response, failedAttempts) && !Thread.currentThread().isInterrupted()) {
            try {
                response = super.execute(method);
                if (shouldRetry(response, failedAttempts)) {
                    // failedAttempts++ passes the old count, so the first wait uses exponent 0,
                    // which is 10 ms with the defaults.
                    waitWithBackOffTime("Response Status: " + status(response), failedAttempts++);
                }
            } catch (IOException e) {
                // An IOException and a 5xx response both wait with backoff before the next attempt.
                waitWithBackOffTime(e.getMessage(), failedAttempts++);
            }
        }
        // There is no attempt limit. The loop ends only on a status below 500 or an interrupt, so
        // after an interrupt the returned response can still be null or a 5xx response.
        return response;
    }

    private void waitWithBackOffTime(String errorMessage, int failedAttempts) {
        long backOffTime = getBackOffTime(failedAttempts);
        sleep(backOffTime);
        logger.error("Error: {}. Will Request with delay of {} milliseconds", errorMessage, backOffTime);
    }

    // Retries until a response below the server error range is received.
    protected boolean shouldRetry(HttpResponse response, int failedAttempts) {
        return response == null || status(response) >= INTERNAL_SERVER_ERROR_STATUS;
    }

    protected void sleep(long backOffTime) {
        try {
            Thread.sleep(backOffTime);
        } catch (InterruptedException error) {
            logger.error("Error During Sleep: {}", error.getMessage());
            // Restoring the interrupt flag lets the while condition in execute see it and stop
            // retrying.
            Thread.currentThread().interrupt();
        }
    }

    protected long getBackOffTime(int failedAttempts) {
        // With the defaults, 10 * 2^n gives 10, 20, 40 ms and so on. At n = 13 the product 81920
        // exceeds the 60000 ms cap, so every later wait is 60000. For very large n Math.pow
        // returns Infinity, which Math.min still caps, and the cast to long drops any fraction.
        double exponentialBackOffTime = initialExpiryTimeInMs * Math.pow(backoffRate, failedAttempts);
        return (long) Math.min(maximumExpiryTimeInMs, exponentialBackOffTime);
    }

    public void setInitialExpiryTimeInMs(long initialExpiryTimeInMs) {
        this.initialExpiryTimeInMs = initialExpiryTimeInMs;
    }

    public void setBackoffRate(int backoffRate) {
        this.backoffRate = backoffRate;
    }

    public void setMaximumExpiryTimeInMs(double maximumExpiryTimeInMs) {
        this.maximumExpiryTimeInMs = maximumExpiryTimeInMs;
    }
}
