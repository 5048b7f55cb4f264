/*
 * Checks the webhook posts the plugin sends for game events, using a JDK HttpServer on the
 * loopback address that records each request as method, content type and body. start opens the
 * receiver with a fixed answer status, starts the plugin with webhooks enabled and returns the
 * /hook URL. The tests then set URLs and events, reload and play a KOTH. stop shuts both servers
 * down after each test.
 */
package com.dorledex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorledex.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;

class WebhookTest {
    /**
     * Synchronized because the handler runs on the receiver's threads while the test reads the
     * list.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private HttpServer receiver;
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
        if (receiver != null) receiver.stop(0);
    }

    /** Starts the plugin and a local receiver answering status; returns the receiver's URL. */
    private String start(int status) throws IOException {
        // Port 0 takes a free port, and a backlog of 0 uses the system default.
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/hook", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        receiver.start();
        test = TestServer.start();
        TestServer.set(test.root, "webhooks.yml", "webhooks.enabled", true);
        return "http://" + receiver.getAddress().getAddress().getHostAddress() + ":" + receiver.getAddress().getPort() + "/hook";
    }

    private boolean posted(String embed) {
        // A match needs a JSON POST whose body starts with the DorleDex username field and
        // contains the embed fragment anywhere.
        return posts.stream().anyMatch(post -> post.startsWith("POST application/json {\"username\":\"DorleDex\"") && post.contains(embed));
    }

    @Test
    void gameEventsPostTheirEmbeds() throws Exception {
        String url = start(204);
        TestServer.set(test.root, "webhooks.yml", "webhooks.default-url", url);
        TestServer.set(test.root, "webhooks.yml", "webhooks.events.contested.enabled", true);
        TestServer.set(test.root, "webhooks.yml", "webhooks.events.capture-start.enabled", true);
        TestServer.set(test.root, "koths/example.yml", "capture.required-seconds", 2);
        test.console("dorledex reload");
        test.join("Alice");
        StandInPlayer bob = test.join("Bob");
        // Bob starts outside so Alice begins capturing alone.
        bob.walkTo(20.5, 64, 20.5);
        test.console("dorledex start example");
        test.server.tick(12);
        bob.walkTo(1.5, 64, 1.5);
        // Bob enters the zone 12 ticks in to contest it and leaves 12 ticks later, so Alice can
        // finish her two-second capture.
        test.server.tick(12);
        bob.walkTo(20.5, 64, 20.5);
        // Five posts are expected: started, capture started, contested, captured and ended.
        assertTrue(test.await(() -> posts.size() == 5), posts::toString);
        assertTrue(posted("\"title\":\"KOTH started\",\"description\":\"Example has started.\",\"color\":5763719"), posts::toString);
        assertTrue(posted("\"title\":\"Capture started\",\"description\":\"Alice started capturing Example.\""));
        assertTrue(posted("\"title\":\"KOTH contested\",\"description\":\"Example is being contested.\""));
        assertTrue(posted("\"title\":\"KOTH captured\",\"description\":\"Alice captured Example.\""));
        assertTrue(posted("\"title\":\"KOTH ended\",\"description\":\"Example has ended.\""));
    }

    @Test
    void gatesOwnUrlEscapingAndErrorAnswers() throws Exception {
        // The receiver answers 500, and in this first round webhooks are off, so start and stop
        // post nothing.
        String url = start(500);
        TestServer.set(test.root, "webhooks.yml", "webhooks.enabled", false);
        TestServer.set(test.root, "webhooks.yml", "webhooks.default-url", url);
        test.console("dorledex reload");
        test.console("dorledex start example");
        test.console("dorledex stop example");
        // enabled, no default URL: start has its own, stop is switched off
        TestServer.set(test.root, "webhooks.yml", "webhooks.enabled", true);
        TestServer.set(test.root, "webhooks.yml", "webhooks.default-url", "");
        TestServer.set(test.root, "webhooks.yml", "webhooks.events.start.url", url);
        // Quotes, a backslash and a newline test JSON escaping of the content.
        TestServer.set(test.root, "webhooks.yml", "webhooks.events.start.content", "say \"hi\" \\ bye\nnow");
        TestServer.set(test.root, "webhooks.yml", "webhooks.events.stop.url", url);
        TestServer.set(test.root, "webhooks.yml", "webhooks.events.stop.enabled", false);
        test.console("dorledex reload");
        test.console("dorledex start example");
        test.console("dorledex stop example");
        // The error status is only logged, not thrown.
        assertTrue(test.await(() -> test.logged("Discord webhook start returned HTTP 500")));
        // Only the second start posts: the disabled stop sends nothing even though it has its own
        // URL.
        assertEquals(1, posts.size(), posts::toString);
        // Each quote becomes \", the backslash \\ and the newline \n.
        assertTrue(posts.get(0).contains("\"content\":\"say \\\"hi\\\" \\\\ bye\\nnow\""), posts::toString);
    }
}
