package cn.lorrolor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: the chat site's HTTP servers on loopback (gate, account center, settings, files,
 * trails), all at one address. Replies are set per path prefix, and every request is kept.
 * The gate reply (protocol §A2) names this server for every service.
 */
public class ChatSiteServer {

    /** One request as the server saw it. */
    public static class Request {
        public String method;
        public String uri;
        public String action;
        public String contentType;
        public byte[] body;

        public String bodyText() {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    private final HttpServer server;
    private final Map<String, Queue<Object[]>> replies = new ConcurrentHashMap<String, Queue<Object[]>>();
    public final List<Request> requests = new ArrayList<Request>();

    private ChatSiteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Request request = new Request();
                request.method = exchange.getRequestMethod();
                request.uri = exchange.getRequestURI().toString();
                request.action = exchange.getRequestHeaders().getFirst("action");
                request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                request.body = readAll(exchange.getRequestBody());
                synchronized (requests) {
                    requests.add(request);
                }
                Object[] reply = replyFor(exchange.getRequestURI().getPath());
                byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        reply("/api/gate/", 200, gateReply());
        reply("/account/login", 200, "{\"ntid\":\"ntid-visitor-1\",\"token\":\"token-abc\"}");
    }

    public static ChatSiteServer start() throws IOException {
        return new ChatSiteServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the reply to requests whose path starts with prefix (replacing earlier ones). */
    public void reply(String prefix, int status, String body) {
        Queue<Object[]> queue = new LinkedList<Object[]>();
        queue.add(new Object[]{status, body});
        replies.put(prefix, queue);
    }

    /** Queues a reply given once, before the standing one. */
    public void replyOnce(String prefix, int status, String body) {
        Queue<Object[]> queue = replies.get(prefix);
        LinkedList<Object[]> next = new LinkedList<Object[]>();
        next.add(new Object[]{status, body});
        if (queue != null) {
            next.addAll(queue);
        }
        replies.put(prefix, next);
    }

    private synchronized Object[] replyFor(String path) {
        for (Map.Entry<String, Queue<Object[]>> entry : replies.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                Queue<Object[]> queue = entry.getValue();
                return queue.size() > 1 ? queue.poll() : queue.peek();
            }
        }
        return new Object[]{200, "{}"};
    }

    /** The requests whose path starts with prefix. */
    public List<Request> requests(String prefix) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.uri.startsWith(prefix)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** The gate's server list in the format ServerBean reads, every service at this address. */
    public String gateReply() {
        String base = base();
        return "{\"serverAddr\":{"
                + "\"NDolphinServer\":{\"httpServer\":\"" + base + "/dolphin\"},"
                + "\"NMagicServer\":{\"httpServer\":\"" + base + "/magic\"},"
                + "\"NTAccountCenter-Visitant\":{\"httpServer\":\"" + base + "\"},"
                + "\"NPigeonServer\":{\"socketServer\":\"mqtt;tcp://127.0.0.1:1883;ws\",\"httpServer\":\"" + base + "/pigeon\"},"
                + "\"NSettingServer\":{\"httpServer\":\"" + base + "/setting\"},"
                + "\"NSkyEyeServer\":{\"httpServer\":\"" + base + "/trail\"},"
                + "\"NFileServer\":{\"httpServer\":\"" + base + "/fs\"}},"
                + "\"serverTime\":" + (System.currentTimeMillis() + 60000) + "}";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
