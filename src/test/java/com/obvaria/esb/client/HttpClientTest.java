/*
 * Runs the project's HTTP clients against a JDK HttpServer on a free loopback port, whose replies
 * the tests script. Each request the server receives adds its body to bodies and takes the next
 * status from statuses, so a test queues one status per request it expects. The number of bodies
 * then shows how many times the client sent. BaseHttpClient is checked for sending the body and
 * for treating 201 and null as failures and 200 as success. ExponentialBackoffClient is checked
 * for retrying, for stopping on interrupt and for its backoff times.
 */
package com.obvaria.esb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sends through the project's clients to a real HTTP server on loopback. */
class HttpClientTest {
    /** A status of 0 makes the server drop the connection without answering. */
    private static final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private static final List<String> bodies = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private HttpPost post;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back when each test
        // builds its URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Each request takes exactly one queued status, in arrival order.
            int status = statuses.remove();
            if (status > 0) {
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void newRequest() throws Exception {
        // The queue and list are static and shared, so leftovers from one test, such as unused
        // statuses, are cleared before the next test.
        statuses.clear();
        bodies.clear();
        post = new HttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/orders");
        // Every test posts the same body, order-1, which the tests compare against the bodies the
        // server recorded.
        post.setEntity(new StringEntity("order-1"));
    }

    @Test
    void executeSendsTheBodyAndOnly200IsSuccess() throws Exception {
        BaseHttpClient client = new BaseHttpClient(HttpClients.createDefault());
        statuses.addAll(List.of(201, 200));

        HttpResponse created = client.execute(post);
        assertEquals(201, client.status(created));
        assertEquals(List.of("order-1"), bodies);
        // 201 is a valid reply, yet isSuccess still reports false for it, and it also reports
        // false for a null response.
        assertFalse(client.isSuccess(created));
        assertTrue(client.isSuccess(client.execute(post)));
        assertFalse(client.isSuccess(null));
    }

    @Test
    void serverErrorsAreSentAgainAfterTheBackoffUntilABelow500Answer() {
        ExponentialBackoffClient client = new ExponentialBackoffClient(HttpClients.createDefault());
        client.setInitialExpiryTimeInMs(100);
        // Two server errors mean two waits, 100 ms and then 200 ms at the default rate of 2. At
        // least 300 ms therefore pass before the 200 arrives, and the client sends three requests.
        statuses.addAll(List.of(503, 500, 200));

        long start = System.nanoTime();
        assertEquals(200, client.status(client.execute(post)));
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 300);
        assertEquals(3, bodies.size());
    }

    @Test
    void anInterruptDuringTheBackoffStopsTheRetries() throws Exception {
        ExponentialBackoffClient client = new ExponentialBackoffClient(HttpClients.createDefault());
        // A one-minute first wait keeps the sender asleep when the interrupt comes, so an early
        // end can only come from the interrupt.
        client.setInitialExpiryTimeInMs(ExponentialBackoffClient.ONE_MINUTE);
        statuses.addAll(List.of(503, 503, 503));
        Thread sender = new Thread(() -> client.execute(post));
        // Daemon, so a sender still alive after the join can't keep the JVM running.
        sender.setDaemon(true);
        sender.start();
        while (bodies.isEmpty()) {
            Thread.sleep(10);
        }

        sender.interrupt();
        sender.join(5000);
        assertFalse(sender.isAlive());
        // Only the first request arrived, so no retry followed the interrupt; newRequest clears
        // the two unused 503s.
        assertEquals(1, bodies.size());
    }

    @Test
    void aDroppedRequestIsSentAgainAfterTheBackoff() {
        ExponentialBackoffClient client = new ExponentialBackoffClient(HttpClients.createDefault());
        client.setInitialExpiryTimeInMs(300);
        // Status 0 drops the first connection; the client sends again after the 300 ms wait.
        statuses.addAll(List.of(0, 200));

        long start = System.nanoTime();
        assertEquals(200, client.status(client.execute(post)));
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 300);
        assertEquals(List.of("order-1", "order-1"), bodies);
    }

    @Test
    void backOffTimeGrowsExponentiallyUpToTheMaximum() {
        ExponentialBackoffClient client = new ExponentialBackoffClient(HttpClients.createDefault());
        // The defaults are 10 ms, doubling per attempt, with a 60000 ms cap. Attempt 13 would be
        // 10 × 2^13 = 81920 ms, so the cap applies.
        assertEquals(List.of(10L, 20L, 40L, 60000L),
                List.of(client.getBackOffTime(0), client.getBackOffTime(1), client.getBackOffTime(2), client.getBackOffTime(13)));

        client.setInitialExpiryTimeInMs(1);
        client.setBackoffRate(3);
        client.setMaximumExpiryTimeInMs(5);
        // With 1 ms tripling and a 5 ms cap, attempt 2 would be 9 ms and is capped to 5.
        assertEquals(List.of(1L, 3L, 5L),
                List.of(client.getBackOffTime(0), client.getBackOffTime(1), client.getBackOffTime(2)));
    }
}
