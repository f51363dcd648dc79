/*
 * Part of the stand-in chat server (see ChatServerStandIn): the chat state the stand-in keeps in
 * memory (accounts, reception groups, chat settings, agents, conversations and their messages, the
 * queue, trails, uploaded files) and the chat rules that turn what a visitor sends into the
 * notifications (JSON {"m","body"}) the stand-in hands to the visitor.
 * Nothing here answers with canned chat text: a visitor only receives what the agent side sent.
 * Not part of the SDK; used only by the stand-in.
 */
package cn.lorrolor.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

final class StandInChat {

    /** Where notifications for a visitor go (the MQTT side publishes them). */
    interface Outbox {
        /** @return true when it went to a live session, false when it is kept for the next handshake. */
        boolean toVisitor(String siteId, String ntid, JSONObject notification);
    }

    static final class Account {
        String siteId;
        String userId;
        String userName;
        String ntid;
        /** the newest token; every token issued stays valid (an earlier login's IM session goes on) */
        String token;
        final Set<String> tokens = new LinkedHashSet<>();

        boolean hasToken(String t) {
            return tokens.contains(t);
        }
    }

    static final class Agent {
        String userid;
        String showname;
        boolean online = true;
        int capacity = 3;
    }

    static final class Conversation {
        String converid;
        String siteId;
        String templateId;
        String ntid;
        String requestid;
        Agent agent;
        boolean open = true;
        long createdAt;
        final List<JSONObject> messages = new ArrayList<>();
    }

    static final class QueueEntry {
        String siteId;
        String ntid;
        String templateId;
        String requestid;
    }

    static final class StoredFile {
        String name;
        String contentType;
        byte[] data;
    }

    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JSONArray> templates = new LinkedHashMap<>();
    private final Map<String, JSONObject> settings = new LinkedHashMap<>();
    private final List<Agent> agents = new ArrayList<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<QueueEntry> queue = new ArrayList<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final JSONArray received = new JSONArray();
    private Outbox outbox;

    StandInChat() {
        Agent agent = new Agent();
        agent.userid = "standin_agent_1";
        agent.showname = "Agent 1";
        agents.add(agent);
    }

    synchronized void setOutbox(Outbox outbox) {
        this.outbox = outbox;
    }

    String nextId(String prefix) {
        return prefix + counter.incrementAndGet();
    }

    // ---------------------------------------------------------------- what the agent side sees

    /** Everything visitors sent, in arrival order: IM documents, logins, trails, leave messages, uploads. */
    synchronized void record(String kind, String siteId, String ntid, JSONObject detail) {
        try {
            JSONObject event = new JSONObject();
            event.put("seq", received.length());
            event.put("kind", kind);
            event.put("siteid", siteId == null ? "" : siteId);
            event.put("ntid", ntid == null ? "" : ntid);
            event.put("time", System.currentTimeMillis());
            event.put("detail", detail == null ? new JSONObject() : detail);
            received.put(event);
            notifyAll();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Events from index since of a kind ("im", …; "im:3006" = IM documents with that m; null or "" = all). */
    synchronized JSONArray received(String kind, int since) {
        String m = null;
        if (kind != null && kind.contains(":")) {
            m = kind.substring(kind.indexOf(':') + 1);
            kind = kind.substring(0, kind.indexOf(':'));
        }
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, since); i < received.length(); i++) {
            JSONObject event = received.optJSONObject(i);
            if ((kind == null || kind.isEmpty() || kind.equals(event.optString("kind")))
                    && (m == null || m.equals(event.optJSONObject("detail").optString("m")))) {
                out.put(event);
            }
        }
        return out;
    }

    /** Waits until an event of the kind (any kind when null) arrives at or after index since. */
    synchronized JSONObject awaitReceived(String kind, int since, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            JSONArray found = received(kind, since);
            if (found.length() > 0) {
                return found.optJSONObject(0);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    synchronized int receivedCount() {
        return received.length();
    }

    // ---------------------------------------------------------------- accounts

    /** Visitor login (userId given) or guest login (one guest a device): a new token each time. */
    synchronized Account login(String siteId, String userId, String userName, String deviceId) {
        String key = siteId + "/" + (userId == null || userId.isEmpty() ? "guest:" + deviceId : "user:" + userId);
        Account account = accounts.get(key);
        if (account == null) {
            account = new Account();
            account.siteId = siteId;
            account.userId = userId == null ? "" : userId;
            account.ntid = siteId + "_v" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            accounts.put(key, account);
        }
        account.userName = userName == null ? "" : userName;
        account.token = UUID.randomUUID().toString().replace("-", "");
        account.tokens.add(account.token);
        return account;
    }

    synchronized Account accountByNtid(String ntid) {
        for (Account a : accounts.values()) {
            if (a.ntid.equals(ntid)) {
                return a;
            }
        }
        return null;
    }

    synchronized Account accountByToken(String token) {
        for (Account a : accounts.values()) {
            if (a.hasToken(token)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- reception groups, settings

    synchronized JSONArray templates(String siteId) {
        JSONArray list = templates.get(siteId);
        if (list == null) {
            list = new JSONArray();
            list.put(template(siteId + "_template_1", "Stand-in group 1", 1));
            templates.put(siteId, list);
        }
        return list;
    }

    /** Adds or replaces a reception group of a site (status 0 = disabled, dropped by the SDK). */
    synchronized void putTemplate(String siteId, String templateId, String name, int status) {
        JSONArray list = templates(siteId);
        for (int i = 0; i < list.length(); i++) {
            if (templateId.equals(list.optJSONObject(i).optString("templateid"))) {
                list.remove(i);
                break;
            }
        }
        list.put(template(templateId, name, status));
    }

    private static JSONObject template(String id, String name, int status) {
        try {
            return new JSONObject().put("templateid", id).put("name", name).put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String templateName(String siteId, String templateId) {
        JSONArray list = templates(siteId);
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            if (t.optString("templateid").equals(templateId)) {
                return t.optString("name");
            }
        }
        return "";
    }

    synchronized JSONObject settings(String siteId) throws JSONException {
        JSONObject data = settings.get(siteId);
        if (data == null) {
            JSONObject leaveMsg = new JSONObject()
                    .put("useable", 1).put("plan", 0).put("url", "").put("isNotice", 0)
                    .put("noticeContent", "").put("creater", "")
                    .put("params", new JSONArray()
                            .put(param("姓名", 0))
                            .put(param("电话", 0))
                            .put(param("邮箱", 0))
                            .put(param("留言", 1)));
            JSONObject sdk = new JSONObject()
                    .put("common_problems", 1).put("enable_smallVideo", 1).put("enable_voiceInfo", 1)
                    .put("enable_face", 1).put("enable_picture", 1).put("enable_evaluate", 1)
                    .put("enable_staffservice", 1).put("enable_voice_recognition", 1)
                    .put("voice_recognition_position", 1).put("enable_input_guide", 1);
            data = new JSONObject().put("leaveMsg", leaveMsg).put("autoconnect", 1)
                    .put("logo", "").put("name", "Stand-in site " + siteId).put("sdk", sdk);
            settings.put(siteId, data);
        }
        return data;
    }

    synchronized void putSettings(String siteId, JSONObject data) {
        settings.put(siteId, data);
    }

    private static JSONObject param(String title, int required) throws JSONException {
        return new JSONObject().put("title", title).put("isRequired", required).put("show", 1)
                .put("value", "").put("message", title);
    }

    // ---------------------------------------------------------------- agents

    synchronized List<Agent> agents() {
        return new ArrayList<>(agents);
    }

    synchronized void setAgentOnline(String userid, boolean online) {
        for (Agent a : agents) {
            if (userid == null || userid.isEmpty() || a.userid.equals(userid)) {
                a.online = online;
            }
        }
        if (online) {
            serveQueue();
        }
    }

    synchronized void addAgent(String userid, String showname, int capacity) {
        Agent agent = new Agent();
        agent.userid = userid;
        agent.showname = showname == null || showname.isEmpty() ? userid : showname;
        agent.capacity = capacity;
        for (int i = 0; i < agents.size(); i++) {
            if (agents.get(i).userid.equals(userid)) {
                agents.set(i, agent);
                serveQueue();
                return;
            }
        }
        agents.add(agent);
        serveQueue();
    }

    private Agent freeAgent() {
        for (Agent a : agents) {
            if (!a.online) {
                continue;
            }
            int busy = 0;
            for (Conversation c : conversations.values()) {
                if (c.open && c.agent == a) {
                    busy++;
                }
            }
            if (busy < a.capacity) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- conversations

    synchronized List<Conversation> conversations() {
        return new ArrayList<>(conversations.values());
    }

    synchronized Conversation conversation(String converid) {
        return conversations.get(converid);
    }

    /** The conversation an agent command without a converid means: the newest open one. */
    synchronized Conversation latestOpen() {
        Conversation latest = null;
        for (Conversation c : conversations.values()) {
            if (c.open) {
                latest = c;
            }
        }
        return latest;
    }

    /** Converids of a visitor's conversations, newest first, at most count. */
    synchronized JSONArray converids(String siteId, String ntid, int count) {
        List<String> ids = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.siteId.equals(siteId) && c.ntid.equals(ntid)) {
                ids.add(0, c.converid);
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.size() && i < count; i++) {
            out.put(ids.get(i));
        }
        return out;
    }

    /** One page (1-based) of a conversation's messages; order 0 oldest first, else newest first. */
    synchronized JSONArray history(String converid, int page, int perPage, int order) {
        JSONArray out = new JSONArray();
        Conversation c = conversations.get(converid);
        if (c == null || perPage <= 0) {
            return out;
        }
        List<JSONObject> list = new ArrayList<>(c.messages);
        if (order != 0) {
            Collections.reverse(list);
        }
        int from = Math.max(0, (page - 1) * perPage);
        for (int i = from; i < list.size() && i < from + perPage; i++) {
            out.put(list.get(i));
        }
        return out;
    }

    // ---------------------------------------------------------------- from the visitor (IM)

    /**
     * A document a visitor sent ({"head":{"m":…},"body":{…}}): kept for the agent side, and
     * answered where the chat protocol calls for it.
     */
    synchronized void onVisitorDocument(String siteId, String ntid, String contentString) {
        JSONObject doc;
        try {
            doc = new JSONObject(contentString);
        } catch (JSONException e) {
            record("im", siteId, ntid, detail(0, null, contentString));
            return;
        }
        JSONObject head = doc.optJSONObject("head");
        int m = head != null ? head.optInt("m", doc.optInt("m", 0)) : doc.optInt("m", 0);
        JSONObject body = doc.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        record("im", siteId, ntid, detail(m, body, null));
        try {
            switch (m) {
                case 3003:
                    requestChat(siteId, ntid, body);
                    break;
                case 3006:
                    visitorMessage(siteId, ntid, body);
                    break;
                case 3008:
                    Conversation c = conversations.get(body.optString("converid"));
                    if (c != null && c.ntid.equals(ntid)) {
                        close(c);
                    }
                    break;
                case 3018:
                    leaveQueue(siteId, ntid, body.optString("templateid"));
                    break;
                case 3203:
                    // an agent-side client invites the visitor to rate
                    Conversation invited = conversations.get(body.optString("converid"));
                    if (invited != null && invited.open) {
                        send(invited.siteId, invited.ntid, notification(5031,
                                new JSONObject().put("converid", invited.converid)));
                    }
                    break;
                case 3101:
                    transferAsked(siteId, ntid, body);
                    break;
                case 3106:
                    robotToHuman(conversations.get(body.optString("converid")), ntid);
                    break;
                case 3204:
                    Conversation rated = conversations.get(body.optString("converid"));
                    if (rated != null && rated.ntid.equals(ntid)) {
                        evaluated(rated, body);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject detail(int m, JSONObject body, String raw) {
        try {
            JSONObject d = new JSONObject().put("m", m);
            if (body != null) {
                d.put("body", body);
                if (body.has("message")) {
                    d.put("text", body.opt("message"));
                }
            }
            if (raw != null) {
                d.put("raw", raw);
            }
            return d;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void requestChat(String siteId, String ntid, JSONObject body) throws JSONException {
        String templateId = body.optString("templateid", "");
        if (templateId.isEmpty()) {
            JSONArray list = templates(siteId);
            for (int i = 0; i < list.length(); i++) {
                if (list.optJSONObject(i).optInt("status") != 0) {
                    templateId = list.optJSONObject(i).optString("templateid");
                    break;
                }
            }
        }
        String requestid = body.optString("requestid", "");
        for (Conversation c : conversations.values()) {
            if (c.open && c.siteId.equals(siteId) && c.ntid.equals(ntid) && c.templateId.equals(templateId)) {
                c.requestid = requestid;
                send(siteId, ntid, conversationInfo(c, 0));
                return;
            }
        }
        for (QueueEntry q : queue) {
            if (q.siteId.equals(siteId) && q.ntid.equals(ntid) && q.templateId.equals(templateId)) {
                q.requestid = requestid;
                send(siteId, ntid, queueNotice(q));
                return;
            }
        }
        QueueEntry entry = new QueueEntry();
        entry.siteId = siteId;
        entry.ntid = ntid;
        entry.templateId = templateId;
        entry.requestid = requestid;
        queue.add(entry);
        if (queue.size() == 1 && (robot != null || freeAgent() != null)) {
            serveQueue();
        } else {
            send(siteId, ntid, queueNotice(entry));
            if (!queueSupport) {
                queue.remove(entry);
            }
        }
    }

    /** Gives free agents to the visitors waiting, first come first served; tells the rest their place. */
    private void serveQueue() {
        try {
            boolean moved = false;
            while (!queue.isEmpty()) {
                Agent agent = robot != null ? robot : freeAgent();
                if (agent == null) {
                    break;
                }
                QueueEntry q = queue.remove(0);
                Conversation c = new Conversation();
                c.converid = q.templateId + "_" + counter.incrementAndGet();
                c.siteId = q.siteId;
                c.templateId = q.templateId;
                c.ntid = q.ntid;
                c.requestid = q.requestid;
                c.agent = agent;
                c.createdAt = System.currentTimeMillis();
                conversations.put(c.converid, c);
                send(c.siteId, c.ntid, conversationInfo(c, 1));
                moved = true;
            }
            if (moved) {
                for (QueueEntry q : queue) {
                    send(q.siteId, q.ntid, queueNotice(q));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void leaveQueue(String siteId, String ntid, String templateId) {
        for (int i = 0; i < queue.size(); i++) {
            QueueEntry q = queue.get(i);
            if (q.siteId.equals(siteId) && q.ntid.equals(ntid)
                    && (templateId.isEmpty() || q.templateId.equals(templateId))) {
                queue.remove(i);
                return;
            }
        }
    }

    private JSONObject conversationInfo(Conversation c, int newconver) throws JSONException {
        Account account = accountByNtid(c.ntid);
        JSONObject method = new JSONObject()
                .put("initiative", new JSONObject().put("useable", 1).put("terminal", new JSONArray().put(2)))
                .put("enforcement", new JSONObject().put("useable", 0).put("terminal", new JSONArray().put(2)));
        JSONArray members = new JSONArray()
                .put(new JSONObject().put("type", c.agent == robot ? 3 : 1).put("userid", c.agent.userid)
                        .put("username", c.agent.userid).put("showname", c.agent.showname)
                        .put("chatstatus", c.open ? 1 : 0).put("signature", "").put("portrait", ""))
                .put(new JSONObject().put("type", 2).put("userid", c.ntid)
                        .put("username", account == null ? "" : account.userName)
                        .put("showname", account == null ? "" : account.userName).put("chatstatus", 1));
        JSONObject info = new JSONObject()
                .put("converid", c.converid).put("requestid", c.requestid)
                .put("templateid", c.templateId).put("templatename", templateName(c.siteId, c.templateId))
                .put("customerid", c.ntid).put("convertype", 0).put("evaluated", 0).put("forbiddend", 0)
                .put("evaluatemethod", method.toString()).put("newconver", newconver)
                .put("members", members);
        return notification(5001, new JSONObject().put("converid", c.converid).put("conversationInfo", info));
    }

    private JSONObject queueNotice(QueueEntry q) throws JSONException {
        int number = queue.indexOf(q);
        JSONObject web = new JSONObject().put("shownums", 1).put("leavemessage", 1).put("giveupqueue", 1)
                .put("content", "");
        JSONObject body = new JSONObject()
                .put("templateid", q.templateId).put("requestid", q.requestid)
                .put("template_name", templateName(q.siteId, q.templateId)).put("siteid", q.siteId)
                .put("waiterid", "").put("waitername", "").put("number", number)
                .put("support", queueSupport ? 1 : 0).put("forbidden", 0).put("content", "")
                .put("queueConfig", new JSONObject().put("web", web));
        return notification(5010, body);
    }

    private void visitorMessage(String siteId, String ntid, JSONObject body) throws JSONException {
        Conversation c = conversations.get(body.optString("converid"));
        if (c != null && c.ntid.equals(ntid)) {
            JSONObject kept = new JSONObject(body.toString());
            if (!kept.has("createat")) {
                kept.put("createat", System.currentTimeMillis());
            }
            if (!kept.has("sys")) {
                kept.put("sys", 0);
            }
            c.messages.add(kept);
        }
    }

    /** The visitor rated the conversation: echoed back as an evaluation result (6201, msgtype 3) of the items given. */
    private void evaluated(Conversation c, JSONObject body) throws JSONException {
        StringBuilder text = new StringBuilder();
        JSONArray items = body.optJSONArray("evaluation");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray option = item.optJSONArray("option");
            JSONObject chosen = option == null ? null : option.optJSONObject(0);
            String value = item.optInt("optiontype") == 3 ? item.optString("result")
                    : chosen != null ? chosen.optString("content") : item.optString("content");
            if (text.length() > 0) {
                text.append("; ");
            }
            text.append(item.optString("title")).append(": ").append(value);
        }
        if (!body.optString("remark").isEmpty()) {
            text.append(text.length() > 0 ? "; " : "").append(body.optString("remark"));
        }
        JSONObject tip = new JSONObject().put("converid", c.converid).put("messageid", nextId("se"))
                .put("createat", System.currentTimeMillis()).put("msgtype", 3).put("errortype", 0)
                .put("message", text.toString());
        send(c.siteId, c.ntid, notification(6201, tip));
    }

    // ---------------------------------------------------------------- from the agent side

    /**
     * What the agent side says, as a 5003 to the visitor of the conversation.
     *
     * @param message a 5003 body with at least "message" (text) or, for files, msgtype/url/sourceurl
     * @return the messageid given to it
     */
    synchronized String agentSay(Conversation c, JSONObject message) throws JSONException {
        JSONObject body = new JSONObject(message.toString());
        String messageid = nextId("sv");
        body.put("converid", c.converid);
        body.put("messageid", messageid);
        body.put("createat", System.currentTimeMillis());
        if (!body.has("msgtype")) {
            body.put("msgtype", 11);
        }
        if (!body.has("sys")) {
            body.put("sys", 0);
        }
        body.put("fromuser", new JSONObject().put("userid", c.agent.userid).put("type", 1)
                .put("showname", c.agent.showname));
        c.messages.add(body);
        send(c.siteId, c.ntid, notification(5003, body));
        return messageid;
    }

    /** Any other notification from the agent side to the visitor of a conversation. */
    synchronized void notifyVisitor(Conversation c, int m, JSONObject body) throws JSONException {
        JSONObject copy = new JSONObject(body.toString());
        if (!copy.has("converid")) {
            copy.put("converid", c.converid);
        }
        send(c.siteId, c.ntid, notification(m, copy));
    }

    /** The agent (or the server) ends a conversation: 5007 with the reason the agent side gave. */
    synchronized void endConversation(Conversation c, String reason) throws JSONException {
        if (!c.open) {
            return;
        }
        send(c.siteId, c.ntid, notification(5007, new JSONObject().put("converid", c.converid)
                .put("reason", reason == null ? "" : reason)));
        close(c);
    }

    private void close(Conversation c) {
        c.open = false;
        serveQueue();
    }

    // ---------------------------------------------------------------- delivery

    private static JSONObject notification(int m, JSONObject body) throws JSONException {
        return new JSONObject().put("m", m).put("body", body);
    }

    /** To the visitor's live sessions; the outbox keeps it for the next handshake when none is live. */
    private void send(String siteId, String ntid, JSONObject notification) {
        if (outbox != null) {
            outbox.toVisitor(siteId, ntid, notification);
        }
    }

    // ---------------------------------------------------------------- robot, no queue

    /** A robot answering new conversations first (null: none); it says what the agent side gives it (agentSay). */
    private Agent robot;
    /** false: with no agent free a request is not queued, and 5010 says support 0 (leave a message). */
    private boolean queueSupport = true;

    synchronized void setRobot(String userid, String showname) {
        if (userid == null) {
            robot = null;
            return;
        }
        robot = new Agent();
        robot.userid = userid;
        robot.showname = showname;
    }

    synchronized void setQueueSupport(boolean on) {
        queueSupport = on;
    }

    /** 3106 from the visitor: a free human agent takes the robot's conversation (a new 5001), else 5026. */
    private void robotToHuman(Conversation c, String ntid) throws JSONException {
        if (c == null || !c.open || !c.ntid.equals(ntid) || c.agent != robot) {
            return;
        }
        Agent human = freeAgent();
        if (human == null) {
            send(c.siteId, c.ntid, notification(5026, new JSONObject().put("converid", c.converid)
                    .put("templateid", c.templateId).put("reason", "")));
            return;
        }
        c.agent = human;
        send(c.siteId, c.ntid, conversationInfo(c, 0));
    }

    // ---------------------------------------------------------------- transfer between agents

    /**
     * 3101 from an agent-side client: the transfer of a conversation to a stand-in agent is under way.
     * The asker gets 5020 naming that agent as source, with 30 s to cancel (its 3102).
     */
    private void transferAsked(String siteId, String ntid, JSONObject body) throws JSONException {
        JSONArray targets = body.optJSONArray("targets");
        String targetid = targets == null || targets.length() == 0 ? "" : targets.getJSONObject(0).optString("targetid");
        for (Agent a : agents) {
            if (a.userid.equals(targetid) && conversations.containsKey(body.optString("converid"))) {
                send(siteId, ntid, notification(5020, new JSONObject().put("converid", body.optString("converid"))
                        .put("taskid", body.optString("taskid")).put("cooptype", body.optInt("cooptype"))
                        .put("vistorname", body.optString("vistorname")).put("expiretime", 30000)
                        .put("starttime", System.currentTimeMillis())
                        .put("source", new JSONObject().put("id", a.userid).put("showname", a.showname))));
            }
        }
    }

    // ---------------------------------------------------------------- files

    synchronized String putFile(String name, String contentType, byte[] data) {
        StoredFile f = new StoredFile();
        f.name = name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        f.contentType = contentType == null ? "application/octet-stream" : contentType;
        f.data = data;
        String id = nextId("f");
        files.put(id, f);
        return id + "/" + f.name;
    }

    synchronized StoredFile file(String id) {
        return files.get(id);
    }
}
