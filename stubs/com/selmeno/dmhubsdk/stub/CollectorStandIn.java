/*
 * Stand-in for the analytics collector server that com.selmeno.dmhubsdk posts to (that server can't
 * be had). A small HTTP server on loopback (com.sun.net.httpserver) that accepts the SDK's three POST
 * paths, keeps every body it receives, and answers as the SDK's reply handling expects:
 *   /v1/batchTrackEvents?appid=   JSON array of events      -> 200 "success"
 *   /v1/track/deviceInfo?appid=   JSON object               -> 200 {"customerId":...} or {}
 *   /v1/track/pushInfo?appid=     JSON object               -> 200 {"customerId":...} or {}
 * replyNext(status, body) queues a different answer for the next event batch (error and retry cases).
 * The manifest meta-data com.selmeno.dmhubsdk.config.Endpoint points the SDK at http://127.0.0.1:PORT.
 */
package com.selmeno.dmhubsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CollectorStandIn {

    /** The port the shipped AndroidManifest.xml names in its Endpoint meta-data. */
    public static final int PORT = 47810;

    public static final String EVENTS = "/v1/batchTrackEvents";
    public static final String DEVICE_INFO = "/v1/track/deviceInfo";
    public static final String PUSH_INFO = "/v1/track/pushInfo";

    /** One POST as received: path with query, and body text. */
    public static class Post {
        public final String path;
        public final String query;
        public final String body;

        Post(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return "POST " + path + "?" + query + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Post> posts = new ArrayList<Post>();
    private final LinkedList<Object[]> eventReplies = new LinkedList<Object[]>();

    private CollectorStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        };
        server.createContext(EVENTS, handler);
        server.createContext(DEVICE_INFO, handler);
        server.createContext(PUSH_INFO, handler);
        server.start();
    }

    public static CollectorStandIn start() throws IOException {
        return new CollectorStandIn(PORT);
    }

    public void stop() {
        server.stop(0);
    }

    /** The next event batch gets this answer instead of 200 "success". */
    public synchronized void replyNext(int status, String body) {
        eventReplies.add(new Object[] { status, body });
    }

    /** Every POST received so far to the given path (null: all). */
    public synchronized List<Post> posts(String path) {
        List<Post> found = new ArrayList<Post>();
        for (Post p : posts) {
            if (path == null || p.path.equals(path)) {
                found.add(p);
            }
        }
        return found;
    }

    /** Waits up to timeoutMs until at least count POSTs to the path have arrived; returns them. */
    public synchronized List<Post> await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (posts(path).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return posts(path);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        int status = 200;
        String reply;
        synchronized (this) {
            posts.add(new Post(path, exchange.getRequestURI().getQuery(), body));
            if (EVENTS.equals(path)) {
                Object[] next = eventReplies.poll();
                status = next == null ? 200 : (Integer) next[0];
                reply = next == null ? "success" : (String) next[1];
            } else {
                // A known customer for a payload carrying an identity, none otherwise.
                int at = body.indexOf("\"identityValue\":\"");
                reply = at < 0 ? "{}" : "{\"customerId\":\"c-" + body.substring(at + 17, body.indexOf('"', at + 17)) + "\"}";
            }
            notifyAll();
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            data.write(buffer, 0, n);
        }
        return data.toString("UTF-8");
    }
}
