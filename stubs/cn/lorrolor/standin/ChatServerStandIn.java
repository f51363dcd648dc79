/*
 * STAND-IN CHAT SERVER for the cn.lorrolor chat SDK. The SDK's own servers (gate, account centre,
 * settings, dolphin/waiter, file, sky-eye, pigeon IM) can't be had, so this one process stands in
 * for all of them on loopback (127.0.0.1 only):
 *   - HTTP (com.sun.net.httpserver): the gate's server list, where every server points back here;
 *     login, trails, chat settings, reception groups, history, file upload/download and the other
 *     REST paths the SDK calls;
 *   - an embedded MQTT broker (Moquette) plus an IM side (StandInIm, a Paho client of that broker)
 *     that answers the SDK's protobuf frames on its topics;
 *   - an agent console (HTTP /agent/..., or the Java methods below): what the agent side says is
 *     relayed to the visitor, and everything the visitor sent is kept and shown there.
 * It gives no canned chat replies. The SDK reaches it through the server address it already takes
 * (initSDK's third argument, the plug-in preference lorrolorServerAddressAndroid, or the flash
 * server of assets/xnsdkconfig.xml): that address is baseUrl().
 * Start: in a test, ChatServerStandIn.start(); from a shell, see the README's "Stand-ins".
 * Not part of the SDK.
 */
package cn.lorrolor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatServerStandIn {

    private static final String LOOPBACK = "127.0.0.1";

    private final StandInChat chat = new StandInChat();
    private final Map<String, JSONObject> goods = new LinkedHashMap<>();
    private final AtomicInteger gateFailures = new AtomicInteger();
    /** Bodies the agent side set for GET paths (POST /agent/serve), answered before the routes. */
    private final Map<String, String> served = new LinkedHashMap<>();
    /** Paths answering a status with no body for their next requests (fail), before served and the routes. */
    private final Map<String, int[]> failing = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService httpThreads;
    private StandInIm im;

    private ChatServerStandIn() {
    }

    /** Starts on ephemeral loopback ports. */
    public static ChatServerStandIn start() throws IOException {
        return start(0, 0);
    }

    /** Starts on the given loopback ports (0 = ephemeral). */
    public static ChatServerStandIn start(int httpPort, int mqttPort) throws IOException {
        ChatServerStandIn server = new ChatServerStandIn();
        server.im = new StandInIm(server.chat);
        server.im.start(LOOPBACK, mqttPort);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), httpPort), 0);
        server.httpThreads = Executors.newFixedThreadPool(8);
        server.http.setExecutor(server.httpThreads);
        server.http.createContext("/", server.new Router());
        server.http.start();
        return server;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            httpThreads.shutdownNow();
            http = null;
        }
        if (im != null) {
            im.stop();
            im = null;
        }
    }

    /** The server address to give the SDK (initSDK's serverAddress, lorrolorServerAddressAndroid). */
    public String baseUrl() {
        return "http://" + LOOPBACK + ":" + http.getAddress().getPort();
    }

    /** The MQTT broker, as the gate's NPigeonServer.socketServer names it. */
    public String brokerUrl() {
        return im.brokerUrl();
    }

    // ------------------------------------------------------------------ agent side, from Java

    /** The agent says text in a conversation (null = the newest open one); returns its messageid. */
    public String agentSay(String converid, String text) {
        try {
            return say(converid, new JSONObject().put("message", text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The agent sends any 5003 body (e.g. msgtype 15 with params, msgtype 17 with url) in a
     * conversation (null = the newest open one); returns its messageid.
     */
    public String agentSend(String converid, JSONObject message) {
        try {
            return say(converid, message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The agent side registers a product (the goods card's data) of a site, as POST /agent/goods. */
    public void putGoods(String siteId, String goodsId, JSONObject product) {
        synchronized (goods) {
            goods.put(siteId + "/" + goodsId, product);
        }
    }

    /**
     * A visitor with no SDK of its own (ntid) asks a reception group for an agent, as its 3003 would;
     * returns the conversation's id (null while queued). For agent-side (clientType 1) runs.
     */
    public String visitorAsks(String siteId, String ntid, String templateId) {
        try {
            chat.onVisitorDocument(siteId, ntid, new JSONObject().put("head", new JSONObject().put("m", 3003))
                    .put("body", new JSONObject().put("templateid", templateId).put("requestid", "rq_" + ntid))
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        StandInChat.Conversation c = chat.latestOpen();
        return c != null && ntid.equals(c.ntid) ? c.converid : null;
    }

    /** What the stand-in sent to a visitor so far (notifications {"m","body"}), oldest first. */
    public JSONArray sentTo(String siteId, String ntid) {
        try {
            return im.sentTo(siteId, ntid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The agent ends a conversation (null = the newest open one), giving a reason. */
    public void endConversation(String converid, String reason) {
        StandInChat.Conversation c = find(converid);
        if (c == null) {
            throw new IllegalStateException("no such open conversation: " + converid);
        }
        try {
            chat.endConversation(c, reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the visitor of a conversation (null = the newest open one) any other notification the
     * agent side gives, e.g. 5031 (invite to rate), 6301 (video), 6201 (system); the body's converid
     * is filled in when missing.
     */
    public void agentNotify(String converid, int m, JSONObject body) {
        StandInChat.Conversation c = find(converid);
        if (c == null) {
            throw new IllegalStateException("no such open conversation: " + converid);
        }
        try {
            chat.notifyVisitor(c, m, body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * From now on a GET of path (no query, e.g. "/fastResponse/kf_1") answers this body (null: the
     * stand-in's own answer again): quick replies, summaries, toolbar, evaluation items the agent side holds.
     */
    public void serve(String path, String body) {
        synchronized (served) {
            if (body == null) {
                served.remove(path);
            } else {
                served.put(path, body);
            }
        }
    }

    /** The agent side puts a file on the file server (a picture or video it sends); returns its address. */
    public String agentUpload(String fileName, String contentType, byte[] data) {
        return baseUrl() + "/files/" + chat.putFile(fileName, contentType, data);
    }

    // ------------------------------------------------------------------ faults, for the SDK's error branches

    /** The next n gate requests (server list) answer 503 with no body. */
    public void failGate(int n) {
        gateFailures.set(n);
    }

    /** The next times requests of path (no query, any method) answer status with no body. */
    public void fail(String path, int status, int times) {
        synchronized (failing) {
            if (times > 0) {
                failing.put(path, new int[]{status, times});
            } else {
                failing.remove(path);
            }
        }
    }

    /** Off: documents over MQTT get no receipt, so the SDK resends them over the IM HTTP connection. */
    public void setMqttReceipts(boolean on) {
        im.setMqttReceipts(on);
    }

    /** Drops the SDK's MQTT connections (the broker closes them); returns how many. */
    public int dropImConnections() {
        return im.dropConnections();
    }

    /** Takes the agents on- or off-line (userid null = all); with none free, requests are queued. */
    public void setAgentOnline(String userid, boolean online) {
        chat.setAgentOnline(userid, online);
    }

    /** Adds or replaces a reception group of a site. */
    public void putTemplate(String siteId, String templateId, String name, int status) {
        chat.putTemplate(siteId, templateId, name, status);
    }

    /**
     * What reached the stand-in, in order (kind "im", "handshake", "login", "trail", "leavemsg",
     * "upload", "gate"; "http" = every request but the console's, with method, uri, action, contentType
     * and body; "im:3006" = IM documents with that m; null = all), from index since.
     */
    public JSONArray received(String kind, int since) {
        return chat.received(kind, since);
    }

    public int receivedCount() {
        return chat.receivedCount();
    }

    /** Waits for the first event of a kind at or after index since; null on timeout. */
    public JSONObject awaitReceived(String kind, int since, long timeoutMs) throws InterruptedException {
        return chat.awaitReceived(kind, since, timeoutMs);
    }

    /** The newest open conversation's id, or null. */
    public String currentConverid() {
        StandInChat.Conversation c = chat.latestOpen();
        return c == null ? null : c.converid;
    }

    private String say(String converid, JSONObject message) throws JSONException {
        StandInChat.Conversation c = find(converid);
        if (c == null) {
            throw new IllegalStateException("no such open conversation: " + converid);
        }
        return chat.agentSay(c, message);
    }

    private StandInChat.Conversation find(String converid) {
        StandInChat.Conversation c = converid == null || converid.isEmpty()
                ? chat.latestOpen() : chat.conversation(converid);
        return c != null && c.open ? c : null;
    }

    /** On: the visitor's IM documents are lost on the way (no receipt, nothing reaches the agent side). */
    public void loseVisitorDocuments(boolean on) {
        im.loseDocuments(on);
    }

    /**
     * A robot (showname; null = none) takes new conversations first; what it says is what the agent
     * side sends (agentSay). The visitor's 3106 hands the conversation to a free human agent.
     */
    public void setRobot(String showname) {
        chat.setRobot(showname == null ? null : "standin_robot_1", showname);
    }

    /** Off: with no agent free, a chat request is not queued; the 5010 answer says support 0. */
    public void setQueueSupport(boolean on) {
        chat.setQueueSupport(on);
    }

    // ------------------------------------------------------------------ HTTP

    private interface Route {
        void handle(StandInRequest req, Matcher m) throws Exception;
    }

    private final Map<Pattern, Route> routes = new LinkedHashMap<>();

    private void route(String regex, Route r) {
        routes.put(Pattern.compile(regex), r);
    }

    private final class Router implements HttpHandler {
        Router() {
            addRoutes();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                StandInRequest req = new StandInRequest(exchange);
                if (!req.path.startsWith("/agent/")) {
                    chat.record("http", null, null, new JSONObject().put("method", req.method).put("path", req.path)
                            .put("uri", exchange.getRequestURI().toString()).put("action", nz(req.header("action")))
                            .put("contentType", nz(req.header("Content-Type"))).put("body", req.bodyText()));
                }
                int[] fault;
                synchronized (failing) {
                    fault = failing.get(req.path);
                    if (fault != null && --fault[1] <= 0) {
                        failing.remove(req.path);
                    }
                }
                if (fault != null) {
                    req.send(fault[0], "text/plain", new byte[0]);
                    return;
                }
                String body;
                synchronized (served) {
                    body = "GET".equals(req.method) ? served.get(req.path) : null;
                }
                if (body != null) {
                    req.sendText(200, "application/json; charset=utf-8", body);
                    return;
                }
                for (Map.Entry<Pattern, Route> e : routes.entrySet()) {
                    Matcher m = e.getKey().matcher(req.path);
                    if (m.matches()) {
                        e.getValue().handle(req, m);
                        return;
                    }
                }
                req.sendJson(404, new JSONObject().put("code", 404).put("message", "no such path: " + req.path));
            } catch (IllegalStateException e) {
                sendError(exchange, 409, e.getMessage());
            } catch (Exception e) {
                sendError(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        }

        private void sendError(HttpExchange exchange, int status, String message) {
            try {
                byte[] data = JSONObject.quote(message).getBytes("UTF-8");
                exchange.sendResponseHeaders(status, data.length);
                exchange.getResponseBody().write(data);
            } catch (IOException ignored) {
                // the response had already started
            }
        }
    }

    private static final String SITE = "([^/]+)";

    private void addRoutes() {
        // A1/A2: the gate's server list, every server being this stand-in.
        route("/api/gate/(visitant|kf)/" + SITE, new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                chat.record("gate", m.group(2), null, new JSONObject().put("path", req.path));
                int left = gateFailures.get();
                while (left > 0 && !gateFailures.compareAndSet(left, left - 1)) {
                    left = gateFailures.get();
                }
                if (left > 0) {
                    req.send(503, "text/plain", new byte[0]);
                } else {
                    req.sendJson(200, serverList("kf".equals(m.group(1))));
                }
            }
        });
        // Account centre (XNAccountManager): visitor or guest login gives ntid and token.
        route("/account/login", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                String site = nz(req.param("siteid"));
                if (site.isEmpty()) {
                    req.sendJson(400, new JSONObject().put("code", 400).put("message", "siteid is needed"));
                    return;
                }
                StandInChat.Account a = chat.login(site, nz(req.param("userid")), nz(req.param("username")),
                        nz(req.param("deviceid")));
                chat.record("login", site, a.ntid, new JSONObject().put("userid", a.userId)
                        .put("username", a.userName).put("deviceid", nz(req.param("deviceid"))).put("token", a.token));
                req.sendJson(200, new JSONObject().put("ntid", a.ntid).put("token", a.token));
            }
        });
        route("/account/usersource/" + SITE, new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                StandInChat.Account a = chat.accountByToken(nz(req.token()));
                if (a == null) {
                    req.sendJson(401, new JSONObject().put("code", 401));
                    return;
                }
                req.sendJson(200, new JSONObject().put("code", 200).put("data", new JSONObject()
                        .put("siteid", a.siteId).put("ntid", a.ntid).put("userid", a.userId).put("username", a.userName)));
            }
        });
        // Trails (TrailManager): form ntid, sid, type, trails (JSON array), kept for the agent side.
        route("/trail/" + SITE, new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONObject detail = new JSONObject().put("sid", nz(req.param("sid"))).put("type", nz(req.param("type")));
                String trails = req.param("trails");
                try {
                    detail.put("trails", new JSONArray(trails));
                } catch (Exception e) {
                    detail.put("raw", trails == null ? req.bodyText() : trails);
                }
                chat.record("trail", m.group(1), nz(req.param("ntid")), detail);
                req.sendJson(200, new JSONObject().put("code", 200));
            }
        });
        // IM short connection (IMHttpConnection): handshake, keepalive, message, pull.
        route("/imhttp/(handshake|keepalive|message|pull)", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONObject reply = im.http(m.group(1), req.json == null ? new JSONObject() : req.json);
                req.sendJson(200, reply);
            }
        });
        // B2 chat-window settings.
        route("/webChat/" + SITE + "/sdk", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                req.sendJson(200, new JSONObject().put("code", 200).put("data", chat.settings(m.group(1))));
            }
        });
        // B3 agent toolbar.
        route("/function/toolbar/" + SITE, new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONArray tools = new JSONArray()
                        .put(new JSONObject().put("name", "evaluate").put("enable", 1))
                        .put(new JSONObject().put("name", "transfer").put("enable", 1))
                        .put(new JSONObject().put("name", "summary").put("enable", 1));
                req.sendJson(200, new JSONObject().put("code", 200).put("data", tools));
            }
        });
        // B4 evaluation configuration: satisfaction, solved?, suggestion.
        route("/evaluation/" + SITE + "(?:/([^/]*))?", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                req.sendJson(200, new JSONObject().put("code", 200).put("data", evaluationConfig()));
            }
        });
        // B5 leave a message: kept for the agent side.
        route("/leaveMsg/addLeaveMsg/" + SITE, new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                String param = req.param("param");
                JSONObject detail = new JSONObject();
                try {
                    detail = new JSONObject(param);
                } catch (Exception e) {
                    detail.put("raw", param == null ? req.bodyText() : param);
                }
                chat.record("leavemsg", m.group(1), detail.optString("guestid"), detail);
                req.sendJson(200, new JSONObject().put("code", 200).put("success", true));
            }
        });
        // B6 summary options, B7 quick replies (agent side): the stand-in holds none.
        route("/summary/" + SITE + "/entire", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                req.sendJson(200, new JSONObject().put("success", true).put("code", 200).put("data", new JSONArray()));
            }
        });
        route("/fastResponse/" + SITE, new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                req.sendJson(200, new JSONObject().put("success", true).put("code", 200).put("data", new JSONArray()));
            }
        });
        // B8 common questions.
        route("/evs/" + SITE + "/storage/fastQuestion", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONObject body = new JSONObject().put("groupId", "").put("groupName", "").put("creater", "")
                        .put("createdTime", 0).put("updater", "").put("updateTime", 0).put("questions", new JSONArray());
                req.sendJson(200, new JSONObject().put("code", 200).put("body", body));
            }
        });
        // B9 reception groups.
        route("/evs/" + SITE + "/template", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                req.sendJson(200, chat.templates(m.group(1)));
            }
        });
        // B10/B11 history.
        route("/evs/" + SITE + "/storage/conversationstorage", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                String a = req.param("a");
                if ("gcc".equals(a)) {
                    JSONArray ids = chat.converids(m.group(1), nz(req.param("customerid")), intParam(req, "count", 5));
                    req.sendJson(200, new JSONObject().put("converids", ids));
                } else if ("gcm".equals(a)) {
                    req.sendJson(200, chat.history(nz(req.param("converid")), intParam(req, "page", 1),
                            intParam(req, "per_page", 30), intParam(req, "order", 0)));
                } else {
                    req.sendJson(400, new JSONObject().put("code", 400).put("message", "a=gcc or a=gcm"));
                }
            }
        });
        // B17/B18 transfer groups and members: the reception groups and the agents.
        route("/evs/" + SITE + "/groups", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONArray groups = new JSONArray();
                JSONArray templates = chat.templates(m.group(1));
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject t = templates.getJSONObject(i);
                    groups.put(new JSONObject().put("createdAt", 0).put("groupName", t.optString("name"))
                            .put("groupId", t.optString("templateid")).put("children", new JSONArray()));
                }
                req.sendJson(200, new JSONObject().put("code", 200).put("data", new JSONObject().put("groups", groups)));
            }
        });
        route("/evs/" + SITE + "/groups/([^/]+)", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONArray users = new JSONArray();
                for (StandInChat.Agent a : chat.agents()) {
                    users.put(new JSONObject().put("showname", a.showname).put("level", 1).put("userid", a.userid)
                            .put("username", a.userid).put("status", a.online ? 1 : 0));
                }
                String groupId = m.group(2);
                JSONObject data = new JSONObject().put("groupId", groupId)
                        .put("groupName", chat.templateName(m.group(1), groupId))
                        .put("children", new JSONArray()).put("users", users);
                req.sendJson(200, new JSONObject().put("code", 200).put("data", data));
            }
        });
        // B12 goods card: what the agent side registered (POST /agent/goods).
        route("/enterprises/" + SITE + "/navigations/Product/([^/]+)", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONObject g;
                synchronized (goods) {
                    g = goods.get(m.group(1) + "/" + StandInRequest.decode(m.group(2)));
                }
                if (g == null) {
                    req.sendJson(404, new JSONObject().put("code", 404));
                } else {
                    req.sendJson(200, g);
                }
            }
        });
        // B13-B15 uploads, B19 downloads.
        route("/file/(image|voice|smallVideo)", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                upload(req, m.group(1));
            }
        });
        route("/files/([^/]+)/[^/]+", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                StandInChat.StoredFile f = chat.file(m.group(1));
                if (f == null) {
                    req.sendJson(404, new JSONObject().put("code", 404));
                } else {
                    req.send(200, f.contentType, f.data);
                }
            }
        });
        // B16 hyper-media card: a page showing the parameters it was asked with.
        route("/magicbox/index", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                StringBuilder html = new StringBuilder("<html><body><dl>");
                for (Map.Entry<String, String> e : req.query.entrySet()) {
                    html.append("<dt>").append(escape(e.getKey())).append("</dt><dd>")
                            .append(escape(e.getValue())).append("</dd>");
                }
                html.append("</dl></body></html>");
                req.sendText(200, "text/html; charset=utf-8", html.toString());
            }
        });
        addAgentRoutes();
    }

    private void addAgentRoutes() {
        route("/agent/say", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONObject message = req.json != null ? new JSONObject(req.json.toString()) : new JSONObject();
                if (!message.has("message")) {
                    String text = req.param("text") != null ? req.param("text") : req.param("message");
                    if (text == null) {
                        req.sendJson(400, new JSONObject().put("code", 400).put("message", "text or message is needed"));
                        return;
                    }
                    message.put("message", text);
                }
                message.remove("text");
                String converid = nz(req.param("converid"));
                message.remove("converid");
                String id = say(converid, message);
                req.sendJson(200, new JSONObject().put("code", 200).put("messageid", id));
            }
        });
        route("/agent/notify", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                if (req.json == null || !req.json.has("m")) {
                    req.sendJson(400, new JSONObject().put("code", 400).put("message", "JSON {\"m\":…,\"body\":{…}} is needed"));
                    return;
                }
                JSONObject body = req.json.optJSONObject("body");
                agentNotify(req.json.optString("converid"), req.json.getInt("m"), body == null ? new JSONObject() : body);
                req.sendJson(200, new JSONObject().put("code", 200));
            }
        });
        route("/agent/serve", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                String path = req.query.get("path");
                if (path == null || !path.startsWith("/")) {
                    req.sendJson(400, new JSONObject().put("code", 400).put("message", "path=/… is needed"));
                    return;
                }
                serve(path, req.body.length == 0 ? null : req.bodyText());
                req.sendJson(200, new JSONObject().put("code", 200));
            }
        });
        route("/agent/faults", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONObject done = new JSONObject().put("code", 200);
                if (req.param("gateFailures") != null) {
                    failGate(intParam(req, "gateFailures", 0));
                }
                if (req.param("mqttReceipts") != null) {
                    setMqttReceipts(Boolean.parseBoolean(req.param("mqttReceipts")) || "1".equals(req.param("mqttReceipts")));
                }
                if (req.param("fail") != null) {
                    fail(req.param("fail"), intParam(req, "status", 503), intParam(req, "times", 1));
                }
                if (req.param("drop") != null) {
                    done.put("dropped", dropImConnections());
                }
                req.sendJson(200, done);
            }
        });
        route("/agent/received", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                req.sendJson(200, chat.received(req.param("kind"), intParam(req, "since", 0)));
            }
        });
        route("/agent/end", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                endConversation(req.param("converid"), nz(req.param("reason")));
                req.sendJson(200, new JSONObject().put("code", 200));
            }
        });
        route("/agent/online", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                String online = req.param("online");
                setAgentOnline(req.param("userid"), online == null || Boolean.parseBoolean(online) || "1".equals(online));
                req.sendJson(200, new JSONObject().put("code", 200));
            }
        });
        route("/agent/agents", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                if ("POST".equals(req.method)) {
                    chat.addAgent(nz(req.param("userid")), req.param("showname"), intParam(req, "capacity", 3));
                }
                JSONArray list = new JSONArray();
                for (StandInChat.Agent a : chat.agents()) {
                    list.put(new JSONObject().put("userid", a.userid).put("showname", a.showname)
                            .put("online", a.online).put("capacity", a.capacity));
                }
                req.sendJson(200, list);
            }
        });
        route("/agent/conversations", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                JSONArray list = new JSONArray();
                for (StandInChat.Conversation c : chat.conversations()) {
                    list.put(new JSONObject().put("converid", c.converid).put("siteid", c.siteId)
                            .put("templateid", c.templateId).put("ntid", c.ntid).put("agent", c.agent.userid)
                            .put("open", c.open).put("messages", new JSONArray(c.messages)));
                }
                req.sendJson(200, list);
            }
        });
        route("/agent/templates", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                String site = nz(req.param("siteid"));
                if ("POST".equals(req.method)) {
                    putTemplate(site, nz(req.param("templateid")), nz(req.param("name")), intParam(req, "status", 1));
                }
                req.sendJson(200, chat.templates(site));
            }
        });
        route("/agent/settings", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                String site = nz(req.query.get("siteid"));
                if ("POST".equals(req.method) && req.json != null) {
                    chat.putSettings(site, req.json);
                }
                req.sendJson(200, chat.settings(site));
            }
        });
        route("/agent/goods", new Route() {
            public void handle(StandInRequest req, Matcher m) throws Exception {
                String key = nz(req.query.get("siteid")) + "/" + nz(req.query.get("goodsid"));
                if (req.json == null) {
                    req.sendJson(400, new JSONObject().put("code", 400).put("message", "JSON body is needed"));
                    return;
                }
                synchronized (goods) {
                    goods.put(key, req.json);
                }
                req.sendJson(200, new JSONObject().put("code", 200));
            }
        });
    }

    private JSONObject serverList(boolean kf) throws JSONException {
        String base = baseUrl();
        JSONObject addr = new JSONObject();
        JSONObject pigeon = new JSONObject().put("httpServer", base).put("socketServer", im.brokerUrl());
        addr.put("NPigeonServer", pigeon);
        String[] names = kf
                ? new String[]{"NPantherServer", "NClientInitServer", "NDolphinServer", "NAccountServer",
                "NRegionServer", "NApiGatewayServer", "NStorageProvider", "KFServer", "NSettingServer",
                "NFileServer", "NImstatusServer", "NSkyEyeServer"}
                : new String[]{"NDolphinServer", "NMagicServer", "NImstatusServer", "NTAccountCenter-Visitant",
                "NSettingServer", "NSkyEyeServer", "NFileServer", "NEagleServer"};
        for (String name : names) {
            addr.put(name, new JSONObject().put("httpServer", base));
        }
        JSONObject list = new JSONObject().put("serverAddr", addr).put("serverTime", System.currentTimeMillis());
        if (!kf) {
            list.put("commonConfig", new JSONObject().put("TrailEnabled", "1").put("TrailEventLevel", "1")
                    .put("MessageNotificationMode", "1"));
        }
        return list;
    }

    private static JSONObject evaluationConfig() throws JSONException {
        JSONArray satisfaction = new JSONArray();
        String[] levels = {"非常满意", "满意", "一般", "不满意", "非常不满意"};
        for (int i = 0; i < levels.length; i++) {
            satisfaction.put(option(levels[i], "o" + (5 - i), i, i == 0 ? 1 : 0));
        }
        JSONArray solved = new JSONArray().put(option("已解决", "s1", 0, 1)).put(option("解决中", "s2", 1, 0))
                .put(option("未解决", "s0", 2, 0));
        JSONArray items = new JSONArray()
                .put(item("satisfaction", "满意度", "您对本次服务满意吗", 1, satisfaction, 0))
                .put(item("solved", "问题是否解决", "您的问题是否已解决", 1, solved, 1))
                .put(item("suggestion", "意见或建议", "您的意见或建议", 3, new JSONArray().put(option("", "r1", 0, 1)), 2));
        return new JSONObject().put("evaluationButton", "评价").put("conversationEvaluationItems", items);
    }

    private static JSONObject option(String content, String id, int rank, int isDefault) throws JSONException {
        return new JSONObject().put("content", content).put("optionId", id).put("rank", rank)
                .put("useable", 1).put("isDefault", isDefault);
    }

    private static JSONObject item(String id, String title, String content, int optionType, JSONArray options,
            int rank) throws JSONException {
        return new JSONObject().put("itemId", id).put("title", title).put("content", content).put("result", "")
                .put("optionType", optionType).put("rank", rank).put("userable", 1).put("option", options);
    }

    private void upload(StandInRequest req, String kind) throws Exception {
        StandInRequest.Part part = req.filePart();
        if (part == null) {
            req.sendJson(400, new JSONObject().put("code", 400).put("message", "no file part"));
            return;
        }
        String url = baseUrl() + "/files/" + chat.putFile(part.fileName, part.contentType, part.data);
        JSONObject file = new JSONObject().put("url", url).put("fileName", part.fileName)
                .put("fileSize", part.data.length);
        JSONObject data = new JSONObject();
        if ("image".equals(kind)) {
            data.put("thumbnailImage", file).put("srcFile", new JSONObject(file.toString()));
        } else if ("voice".equals(kind)) {
            data.put("srcFile", file);
        } else {
            data.put("srcFileProperties", file);
        }
        chat.record("upload", null, null, new JSONObject().put("kind", kind).put("path", nz(req.param("path")))
                .put("url", url).put("fileName", part.fileName).put("size", part.data.length));
        req.sendJson(200, new JSONObject().put("code", 200).put("data", data));
    }

    private static int intParam(StandInRequest req, String name, int fallback) {
        try {
            return Integer.parseInt(req.param(name));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * From a shell: {@code ChatServerStandIn [httpPort [mqttPort]]} (0 or nothing = ephemeral).
     * Prints the addresses and runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int mqttPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        final ChatServerStandIn server = start(httpPort, mqttPort);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        System.out.println("Stand-in chat server: " + server.baseUrl() + " (MQTT " + server.brokerUrl() + ")");
        System.out.println("Agent console: POST " + server.baseUrl() + "/agent/say, GET " + server.baseUrl()
                + "/agent/received");
        Thread.currentThread().join();
    }
}
