/*
 * Runs the SDK's analytics work on one background HandlerThread. Callers build a description
 * object and pass it to an overloaded send, which wraps it in a Message whose what code picks the
 * branch in AnalyticsMessageHandler.handleMessage. Tracked events get device, session and identity
 * fields, are stored per app name in the local database, and are uploaded in batches. Session,
 * identity, device-info and push-registration updates are written to the storage and posted to the
 * server. After each message the handler either flushes at once or schedules one delayed
 * FLUSH_QUEUE per app name. Failed uploads back off and reschedule themselves; a KILL_WORKER
 * message or an unhandled exception quits the looper and clears the handler, so the next enqueue
 * starts a new thread.
 */
package com.selmeno.dmhubsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. getInstance builds it from a JalriRoCore and keeps that core's config,
 * storage and context; the worker thread starts inside the constructor.
 */
class AnalyticsMessages {

    /**
     * Base of every message payload. The timestamp becomes the event date or session time, and
     * appName picks the endpoint, the URL appid and the database queue.
     */
    static class JalriRoDescription {

        private final long timeStamp;
        private final String appName;

        JalriRoDescription(long timeStamp, String appName) {
            this.timeStamp = timeStamp;
            this.appName = appName;
        }

        long getTimeStamp() {
            return timeStamp;
        }

        String getAppName() {
            return appName;
        }
    }

    /**
     * Payload of TRACK_EVENT. properties may be null, and buildEventJson then starts from an empty
     * object; otherwise it writes its fields straight into this same JSONObject. isFlushNow is
     * passed on to insertRecord.
     */
    static class EventDescription extends JalriRoDescription {

        private final String eventName;
        private final JSONObject properties;
        private final boolean isFlushNow;

        EventDescription(long timeStamp, String appName, String eventName, JSONObject properties, boolean isFlushNow) {
            super(timeStamp, appName);
            this.eventName = eventName;
            this.properties = properties;
            this.isFlushNow = isFlushNow;
        }

        String getEventName() {
            return eventName;
        }

        JSONObject getProperties() {
            return properties;
        }

        boolean isFlushNow() {
            return isFlushNow;
        }
    }

    /**
     * Payload of SET_UTM_VALUE. When overwrite is true, the handler always starts a new session
     * and queues a device-info update; when false, the result of updateDeviceHash decides between
     * starting and advancing the session.
     */
    static class SetUtmDescription extends JalriRoDescription {

        private final boolean overwrite;

        SetUtmDescription(long timeStamp, String appName, boolean overwrite) {
            super(timeStamp, appName);
            this.overwrite = overwrite;
        }

        boolean isOverwrite() {
            return overwrite;
        }
    }

    /**
     * Payload of UPDATE_PUSH_INFO. provider is matched against "jpush" and "getui". A null pushId
     * makes the handler ask that provider's library for the id through reflection.
     */
    static class PushInfoDescription extends JalriRoDescription {

        private final String provider;
        private final String pushId;

        PushInfoDescription(long timeStamp, String appName, String provider, String pushId) {
            super(timeStamp, appName);
            this.provider = provider;
            this.pushId = pushId;
        }

        String getProvider() {
            return provider;
        }

        String getPushId() {
            return pushId;
        }
    }

    /**
     * Payload of SYNC_JPUSH: a broadcast Intent whose action and extras handleJpushNoti inspects.
     * A null intent, action or extras is ignored.
     */
    static class JpushNotiDescription extends JalriRoDescription {

        private final Intent intent;

        JpushNotiDescription(long timeStamp, String appName, Intent intent) {
            super(timeStamp, appName);
            this.intent = intent;
        }

        Intent getIntent() {
            return intent;
        }
    }

    /**
     * Payload of SYNC_GETUI. clientId plus messageId form the key that links a receive to a later
     * click; a null payload marks a receive, and a non-null payload is parsed as the
     * notification's JSON.
     */
    static class GetuiNotiDescription extends JalriRoDescription {

        private final String clientId;
        private final String messageId;
        private final String payload;

        GetuiNotiDescription(long timeStamp, String appName, String clientId, String messageId, String payload) {
            super(timeStamp, appName);
            this.clientId = clientId;
            this.messageId = messageId;
            this.payload = payload;
        }

        String getClientId() {
            return clientId;
        }

        String getMessageId() {
            return messageId;
        }

        String getPayload() {
            return payload;
        }
    }

    /**
     * Payload of UPDATE_DEVICE_INFO. It carries only the base fields, because the handler reads
     * the device info itself when it handles the message.
     */
    static class DeviceInfoDescription extends JalriRoDescription {

        DeviceInfoDescription(long timeStamp, String appName) {
            super(timeStamp, appName);
        }
    }

    /**
     * Payload of SET_IDENTITY_WORKER. With forceUpdate set, the handler re-posts device and push
     * info even when updateIdentity returns null, and it starts a new session if no complete
     * identity is left.
     */
    static class SetIdentityDescription extends JalriRoDescription {

        private final String identityType;
        private final String identityValue;
        private boolean forceUpdate = false;

        SetIdentityDescription(long timeStamp, String appName, String identityType, String identityValue) {
            this(timeStamp, appName, identityType, identityValue, false);
        }

        SetIdentityDescription(long timeStamp, String appName, String identityType, String identityValue, boolean forceUpdate) {
            super(timeStamp, appName);
            this.identityType = identityType;
            this.identityValue = identityValue;
            this.forceUpdate = forceUpdate;
        }

        String getIdentityType() {
            return identityType;
        }

        String getIdentityValue() {
            return identityValue;
        }

        boolean isForceUpdate() {
            return forceUpdate;
        }
    }

    /**
     * Flush request. send keeps only its appName, so the timestamp is never read.
     */
    static class FlushDescription extends JalriRoDescription {

        FlushDescription(long timeStamp, String appName) {
            super(timeStamp, appName);
        }
    }

    // Messages for our thread
    private static final int SET_UTM_VALUE = 0; // Set utm values
    private static final int TRACK_EVENT = 1; // push data to database and schedule flush
    private static final int UPDATE_PUSH_INFO = 2;
    private static final int SYNC_JPUSH = 3;
    private static final int SYNC_GETUI = 4;
    private static final int UPDATE_DEVICE_INFO = 5;
    /**
     * The handler dispatches on these what codes, so each one must stay distinct. Pending flushes
     * are found by FLUSH_QUEUE together with the app name held in obj.
     */
    private static final int FLUSH_QUEUE = 8;
    private static final int KILL_WORKER = 9;
    private static final int SET_IDENTITY_WORKER = 7;

    private final SdkConfig config;
    private final SpfStorage identityStore;

    /**
     * Maps the targetName of an open_mobile_view event to its timestamp. The matching
     * exit_mobile_view reads the entry to compute viewDuration and then removes it. Only handler
     * code on the worker thread touches this map.
     */
    private static final Map<String, Long> viewOpenTimes = new HashMap<>();
    /**
     * Maps clientId+messageId to the time a notification was received. It is cleared entirely once
     * it holds 20 entries, so after the clear only the newest tag is kept.
     */
    private static final Map<String, Long> notificationTimes = new HashMap<>();

    // Worker will manage the (at most single) IO thread associated with
    // our database, and DMHubs.
    private final Worker worker;

    private final Context context;

    // Used across thread boundaries
    private static final Object instanceLock = new Object();
    /**
     * Holds the context from the core for the life of the process; reads and writes go through
     * instanceLock.
     */
    @SuppressLint("StaticFieldLeak")
    private static AnalyticsMessages instance;

    /**
     * The first call creates the instance. Later calls return that same instance and ignore their
     * core argument.
     */
    static AnalyticsMessages getInstance(JalriRoCore core) {
        synchronized (instanceLock) {
            if (null == instance) {
                instance = new AnalyticsMessages(core);
            }
            return instance;
        }
    }

    /**
     * Copies config, storage and context out of the core before Worker is built, because building
     * Worker starts the HandlerThread right away.
     */
    private AnalyticsMessages(JalriRoCore core) {
        this.config = core.getConfig();
        this.identityStore = core.getStorage();
        this.context = core.getContext();
        worker = new Worker();
    }

    /**
     * obj is the bare app name string, not the description: the FLUSH_QUEUE branch casts it to
     * String, and the removeMessages/hasMessages calls compare obj against that token.
     */
    void send(FlushDescription flush) {
        Message m = Message.obtain();
        m.what = FLUSH_QUEUE;
        m.obj = flush.getAppName();
        worker.enqueue(m);
    }

    /**
     * The description object itself travels as obj; handleMessage casts it back by the what code.
     */
    void send(EventDescription event) {
        Message m = Message.obtain();
        m.what = TRACK_EVENT;
        m.obj = event;
        worker.enqueue(m);
    }

    void send(SetUtmDescription setUtm) {
        Message m = Message.obtain();
        m.what = SET_UTM_VALUE;
        m.obj = setUtm;
        worker.enqueue(m);
    }

    /**
     * Posts with no delay; the handler's own identity branch calls the two-argument form with a
     * 3000 ms delay.
     */
    void send(PushInfoDescription pushInfo) {
        send(pushInfo, 0L);
    }

    void send(PushInfoDescription pushInfo, long delay) {
        Message m = Message.obtain();
        m.what = UPDATE_PUSH_INFO;
        m.obj = pushInfo;
        worker.enqueueDelayed(m, delay);
    }

    void send(DeviceInfoDescription deviceInfo) {
        postDeviceInfoDelayed(deviceInfo, 0L);
    }

    /**
     * Kept separate from send so the identity branch can post a device-info update after a delay.
     */
    private void postDeviceInfoDelayed(DeviceInfoDescription deviceInfo, long delay) {
        Message m = Message.obtain();
        m.what = UPDATE_DEVICE_INFO;
        m.obj = deviceInfo;
        worker.enqueueDelayed(m, delay);
    }

    void send(JpushNotiDescription jpushNoti) {
        Message m = Message.obtain();
        m.what = SYNC_JPUSH;
        m.obj = jpushNoti;
        worker.enqueue(m);
    }

    void send(GetuiNotiDescription getuiNoti) {
        Message m = Message.obtain();
        m.what = SYNC_GETUI;
        m.obj = getuiNoti;
        worker.enqueue(m);
    }

    void send(SetIdentityDescription setIdentity) {
        Message m = Message.obtain();
        m.what = SET_IDENTITY_WORKER;
        m.obj = setIdentity;
        worker.enqueue(m);
    }

    /**
     * Owns the worker thread's handler, which it recreates on demand. The handler builds
     * deviceInfo and dbAdapter on its first message. retryDelay and failureCount carry the upload
     * backoff from one flush to the next.
     */
    class Worker {

        private final Object handlerLock = new Object();
        private Handler handler;

        private SystemInfo deviceInfo;
        private JalriRoDbAdapter dbAdapter;
        /**
         * Only ever raised, through Math.max, and capped at 10 minutes; nothing in this class
         * lowers it again.
         */
        private long retryDelay;
        /**
         * Counts upload failures in a row. A later successful answer resets it to 0. While it is
         * above 0, a full queue does not trigger an immediate flush.
         */
        private int failureCount;

        /**
         * Builds the handler at once, so a worker thread is running as soon as the singleton
         * exists.
         */
        Worker() {
            handler = createHandler();
        }

        void enqueue(Message msg) {
            enqueueDelayed(msg, 0);
        }

        /**
         * handlerLock makes the null check, the re-creation and the post one step. The kill and
         * exception paths clear handler under the same lock, so a sender sees either the old
         * handler or null, and null makes it start a fresh thread.
         */
        void enqueueDelayed(Message msg, long delay) {
            synchronized (handlerLock) {
                if (handler == null) {
                    // The handler is cleared after a hard kill or an unhandled exception
                    handler = createHandler();
                }
                handler.sendMessageDelayed(msg, delay);
            }
        }


        /**
         * Each call starts a new background-priority HandlerThread. HandlerThread.getLooper blocks
         * until that thread's looper exists, so the returned handler can take messages at once.
         */
        Handler createHandler() {
            HandlerThread thread =
                    new HandlerThread("com.selmeno.dmhubsdk.AnalyticsWorker",
                            Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            return new AnalyticsMessageHandler(thread.getLooper());
        }

        class AnalyticsMessageHandler extends Handler {

            AnalyticsMessageHandler(Looper looper) {
                super(looper);
            }

            /**
             * Identity fields are added only when both type and value are non-empty. Any
             * JSONException returns null, and the caller then skips the upload.
             */
            private JSONObject buildPushInfoJson(String provider) {
                JSONObject json = null;
                try {
                    json = new JSONObject();
                    json.put("os", "android");
                    json.put("appKey", config.getPushAppKey(provider));
                    json.put("pushId", identityStore.getPushId(provider));
                    json.put("provider", provider);
                    JalriRoSDK.JalriRoIdentity identity = identityStore.getIdentity();
                    if (null != identity && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                        json.put("identityType", identity.getType());
                        json.put("identityValue", identity.getValue());
                    }
                } catch (JSONException ignored) {
                    json = null;
                }
                return json;
            }

            /**
             * Any provider other than "jpush" or "getui" yields null.
             */
            private String getRegistrationId(String provider) {
                String registrationId;

                switch (provider) {
                    case "jpush":
                        registrationId = getJpushRegistrationId();
                        break;
                    case "getui":
                        registrationId = getGetuiClientId();
                        break;
                    default:
                        registrationId = null;
                        break;
                }

                return registrationId;
            }

            /**
             * Reflection lets the SDK run without the push library on the classpath. A missing
             * class or method, or a failed invoke, leaves the result null.
             */
            private String getJpushRegistrationId() {
                String registrationId = null;
                try {
                    Class<?> jpushClass = Class.forName("cn.jpush.android.api.JPushInterface");
                    Method getId = jpushClass.getMethod("getRegistrationID", Context.class);
                    registrationId = (String) getId.invoke(null, context);
                } catch (Exception ignored) {
                }

                return registrationId;
            }

            /**
             * Calls the static getInstance first, then getClientid on the object it returns; any
             * reflective failure gives null.
             */
            private String getGetuiClientId() {
                String clientId = null;
                try {
                    Class<?> getuiClass = Class.forName("com.igexin.sdk.PushManager");
                    Method _getui = getuiClass.getMethod("getInstance");
                    Method getId = getuiClass.getMethod("getClientid", Context.class);
                    clientId = (String) getId.invoke(_getui.invoke(null), context);
                } catch (Exception ignored) {
                }

                return clientId;
            }

            /**
             * Does nothing without a suitable network, where Wi-Fi-only mode comes from config.
             * The payload is saved only when the response parses and has neither "error_code" nor
             * "error". An error_code from 40000 to 40005 is logged as an illegal appId; other
             * answers, a null response and exceptions save nothing.
             */
            private void sendPushInfo(JSONObject json, String appName) {
                if (!deviceInfo.isNetworkConnected(config.isUploadOnlyWifi())) {
                    return;
                }
                String endpoint = "/v1/track/pushInfo?appid=" + appName;
                String url = config.getEndpoint(appName) + endpoint;
                try {
                    HttpClient httpClient = new HttpClient();
                    byte[] response = httpClient.postJson(url, json, config.getSocketFactory());

                    try {
                        if (null != response) {
                            String s = new String(response, "UTF-8");
                            SdkLog.note("JalriRoSDK.Messages sendPushInfo ---> respStr: " + s);
                            JSONObject resJson = new JSONObject(s);
                            if (resJson.has("error_code")) {
                                int statusCode = resJson.optInt("error_code");
                                if (statusCode >= 40000 && statusCode < 40006) {
                                    SdkLog.warn("JalriRoSDK.Messages", "Illegal appId " + appName);
                                }
                            } else if (!resJson.has("error")) {
                                String customerId = resJson.optString("customerId");
                                // optString returns "" when customerId is absent. So the identity
                                // fields are dropped from the saved copy unless the server sent a
                                // real customerId.
                                if (customerId.isEmpty() || customerId.equals("null")) {
                                    json.remove("identityType");
                                    json.remove("identityValue");
                                }
                                String provider = json.optString("provider", "");
                                identityStore.savePushPayload(provider, json);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        SdkLog.error("JalriRoSDK.Messages", "UTF-8 not supported on this platform?", e);
                    } catch (JSONException e) {
                        /* ignore */
                    }
                } catch (OutOfMemoryError e) {
                    SdkLog.error("JalriRoSDK.Messages", "Out of memory when posting push info data.", e);
                } catch (Exception e) {
                    /* ignore */
                }
            }

            /**
             * Starts from the device-info map, adds the session id under "utm", and adds the
             * identity fields only when both parts are non-empty. Returns null on JSONException.
             */
            private JSONObject buildUtmPayload(Map<String, String> utmInfo) {
                JSONObject utmObj = null;
                try {
                    utmObj = new JSONObject(utmInfo);
                    utmObj.put("utm", identityStore.getSessionId());
                    JalriRoSDK.JalriRoIdentity identity = identityStore.getIdentity();
                    if (null != identity && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                        utmObj.put("identityType", identity.getType());
                        utmObj.put("identityValue", identity.getValue());
                    }
                } catch (JSONException ignored) {
                    utmObj = null;
                }
                return utmObj;
            }

            /**
             * Same network check and response handling as sendPushInfo. A successful answer stores
             * the payload through saveDeviceInfo, so isDeviceInfoChanged can compare later
             * readings against it.
             */
            private void sendDeviceInfo(JSONObject json, String appName) {
                if (!deviceInfo.isNetworkConnected(config.isUploadOnlyWifi())) {
                    return;
                }
                String endpoint = "/v1/track/deviceInfo?appid=" + appName;
                String url = config.getEndpoint(appName) + endpoint;
                try {
                    HttpClient httpClient = new HttpClient();
                    byte[] response = httpClient.postJson(url, json, config.getSocketFactory());

                    try {
                        if (null != response) {
                            String s = new String(response, "UTF-8");
                            SdkLog.note("JalriRoSDK.Messages sendDeviceInfo ---> respStr: " + s);
                            JSONObject resJson = new JSONObject(s);
                            if (resJson.has("error_code")) {
                                int statusCode = resJson.optInt("error_code");
                                if (statusCode >= 40000 && statusCode < 40006) {
                                    SdkLog.warn("JalriRoSDK.Messages", "Illegal appId " + appName);
                                }
                            } else if (!resJson.has("error")) {
                                String customerId = resJson.optString("customerId");
                                if (customerId.isEmpty() || customerId.equals("null")) {
                                    json.remove("identityType");
                                    json.remove("identityValue");
                                }
                                identityStore.saveDeviceInfo(json);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        SdkLog.error("JalriRoSDK.Messages", "UTF-8 not supported on this platform?", e);
                    } catch (JSONException e) {
                        /* ignore */
                    }
                } catch (OutOfMemoryError e) {
                    SdkLog.error("JalriRoSDK.Messages", "Out of memory when posting device info data.", e);
                } catch (Exception e) {
                    /* ignore */
                }
            }

            /**
             * Fills in a missing targetId or targetName. If both are empty, both become the stored
             * hash, or the absolute hashCode of the device fingerprint when none is stored. If one
             * is empty, it becomes Hash.hashString of the other. Then targetName is truncated, for
             * example a 300-character name keeps its first 255, and appName, date and the device
             * fields are added.
             */
            private JSONObject buildEventJson(EventDescription event) throws JSONException {
                JSONObject eventObj = event.getProperties();
                if (null == eventObj) {
                    eventObj = new JSONObject();
                }
                eventObj.put("event", event.getEventName());
                String targetId = eventObj.optString("targetId");
                String targetName = eventObj.optString("targetName");

                // targetId, targetName 都为空，则用hash值填充两个字段
                if (targetId.isEmpty() && targetName.isEmpty()) {
                    // The stored hash takes priority; the fingerprint is hashed only when none is
                    // stored.
                    String hash;
                    if (identityStore.getHash() == null) {
                        hash = String.valueOf(Math.abs(DeviceUtils.getDeviceFingerprint().hashCode()));
                    } else {
                        hash = identityStore.getHash();
                    }
                    eventObj.put("targetId", hash);
                    eventObj.put("targetName", hash);
                } else {
                    if (targetId.isEmpty()) {
                        eventObj.put("targetId", String.valueOf(Hash.hashString(targetName)));
                    }
                    if (targetName.isEmpty()) {
                        eventObj.put("targetName", String.valueOf(Hash.hashString(targetId)));
                    }
                }

                // Re-read after filling, so a filled-in value is also held to the 255-character
                // limit.
                targetName = eventObj.optString("targetName");
                if (targetName.length() > 255) {
                    eventObj.put("targetName", targetName.substring(0, 255));
                }
                eventObj.put("appName", event.getAppName());
                eventObj.put("date", DeviceUtils.formatTimestamp(event.getTimeStamp()));

                addDeviceFields(eventObj);

                return eventObj;
            }

            /**
             * Builds a notification event and sends it back through send as TRACK_EVENT. It is
             * processed later as a normal event on this same thread, with flushNow false. A
             * JSONException drops the event silently.
             */
            private void enqueueNotiEvent(String notiEvent,
                                          String targetName, String targetId, String batchId,
                                          String channelAccount,
                                          long timestamp, String appName) {
                JSONObject notiObj = new JSONObject();
                try {
                    notiObj.put("targetName", targetName);
                    notiObj.put("targetId", targetId);
                    notiObj.put("batchId", batchId);
                    notiObj.put("channelAccount", channelAccount);
                    send(new EventDescription(timestamp, appName, notiEvent, notiObj, false));
                } catch (JSONException e) {
                    /* ignore */
                }

            }

            /**
             * Does nothing unless a JPush app key is configured and the intent carries an action
             * and extras. A REGISTRATION broadcast is accepted only when its app key equals the
             * configured one, and then becomes a push-info update. The three message and
             * notification actions are turned into notification events, with the configured app
             * key as channelAccount.
             */
            private void handleJpushNoti(JpushNotiDescription desc) {
                String appKey = config.getJpushAppKey();
                if (appKey.isEmpty()) {
                    return;
                }
                Intent intent = desc.getIntent();
                if (null == intent) {
                    return;
                }

                String action = intent.getAction();

                if (null == action) {
                    return;
                }

                Bundle bundle = intent.getExtras();

                if (null == bundle) {
                    return;
                }

                if (action.equals("cn.jpush.android.intent.REGISTRATION")) {
                    String jpushAppKey = bundle.getString("cn.jpush.android.APPKEY");
                    if (null == jpushAppKey || jpushAppKey.isEmpty() || !jpushAppKey.equals(appKey)) {
                        return;
                    }

                    String pushId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                    if (null != pushId && !pushId.isEmpty()) {
                        send(new PushInfoDescription(System.currentTimeMillis(), desc.getAppName(), "jpush", pushId));
                    }
                    return;
                }
                if (action.equals("cn.jpush.android.intent.MESSAGE_RECEIVED")
                        || action.equals("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                        || action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED")) {
                    String payload;
                    // Custom messages carry their JSON in MESSAGE; notifications carry it in
                    // EXTRA.
                    if (action.equals("cn.jpush.android.intent.MESSAGE_RECEIVED")) {
                        payload = bundle.getString("cn.jpush.android.MESSAGE");
                    } else {
                        payload = bundle.getString("cn.jpush.android.EXTRA");
                    }
                    if (null != payload) {
                        try {
                            JSONObject payloadObj = new JSONObject(payload);
                            // A payload without a key recognised by findClientKey is ignored. The
                            // key is split, and tokens 0 and 2 become targetId and batchId, so
                            // splitKey must return at least three tokens.
                            String key = DeviceUtils.findClientKey(payloadObj);
                            if (key == null) {
                                return;
                            }
                            String clientKey = payloadObj.optString(key);
                            List<String> clientKeyTokens = DeviceUtils.splitKey(key);
                            // NOTIFICATION_OPENED becomes a click event; the two receive actions
                            // become the received event.
                            enqueueNotiEvent(action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED")
                                            ? "click_mobile_app_notification" : "mobile_app_notification_received",
                                    clientKey, clientKeyTokens.get(0), clientKeyTokens.get(2),
                                    appKey, desc.getTimeStamp(), desc.getAppName());
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }

            /**
             * Handled in two phases. A null payload only records the receive time under
             * clientId+messageId. A parsed payload emits a click or received event, and a click
             * also emits the delayed received event when a receive time was recorded. Any missing
             * or empty id, or payload that is empty or not JSON, ends here.
             */
            private void handleGetuiNoti(GetuiNotiDescription desc) {
                String appKey = config.getGetuiAppKey();
                if (appKey.isEmpty()) {
                    return;
                }

                String clientId = desc.getClientId();
                String messageId = desc.getMessageId();

                if (null == clientId || null == messageId || clientId.isEmpty() || messageId.isEmpty()) {
                    return;
                }
                String rawTag = clientId + messageId;
                String payload = desc.getPayload();
                if (null == payload) {
                    // Received Notification
                    if (notificationTimes.size() >= 20) {
                        notificationTimes.clear();
                    }
                    notificationTimes.put(rawTag, desc.getTimeStamp());
                    return;
                }
                if (payload.isEmpty()) {
                    return;
                }
                JSONObject payloadObj = null;
                try {
                    payloadObj = new JSONObject(payload);
                } catch (JSONException e) {
                    return;
                }

                String key = DeviceUtils.findClientKey(payloadObj);
                if (key == null) {
                    return;
                }
                String clientKey = payloadObj.optString(key);
                List<String> clientKeyTokens = DeviceUtils.splitKey(key);

                // Token 1 of the split key decides the kind: "0" makes a click, any other value a
                // receive.
                boolean isClick = clientKeyTokens.get(1).equals("0");
                enqueueNotiEvent(isClick ? "click_mobile_app_notification" : "mobile_app_notification_received",
                        clientKey, clientKeyTokens.get(0), clientKeyTokens.get(2),
                        appKey, desc.getTimeStamp(), desc.getAppName());

                if (isClick) {
                    // The recorded receive keeps its original timestamp. The map entry is not
                    // removed, so a second click on the same tag reports the receive again.
                    Long receivetime = notificationTimes.get(rawTag);
                    if (null != receivetime) {
                        enqueueNotiEvent("mobile_app_notification_received", clientKey, clientKeyTokens.get(0), clientKeyTokens.get(2),
                                appKey, receivetime, desc.getAppName());
                    }
                }

            }

            // Sends the stored events of an app to DMHubs servers batch by batch, using HttpClient.
            private void sendEvents(JalriRoDbAdapter jalriRoDbAdapter, String token, String endpointUrl) {
                String[] eventsData;
                HttpClient httpClient = new HttpClient();
                Integer totalEventsSent = 0;
                // fetchRecords returns the batch's last id at index 0, the raw request body at
                // index 1 and a count at index 2. The loop runs while a batch exists and that
                // count is above zero.
                eventsData = jalriRoDbAdapter.fetchRecords(token, true);
                if (null != eventsData) {
                    totalEventsSent = Integer.valueOf(eventsData[2]);
                }

                while (null != eventsData && totalEventsSent > 0) {
                    final String lastId = eventsData[0];
                    final String rawMessage = eventsData[1];

                    // A batch is dropped once answered or when memory runs out; otherwise it is retried later
                    boolean deleteEvents = false;

                    try {
                        // The batch counts as delivered for any non-null response that decodes:
                        // "success", or any JSON answer, even one with an error_code. A null
                        // response, a non-JSON body or any other exception keeps the batch for a
                        // retry.
                        final byte[] response = httpClient.post(endpointUrl, rawMessage, config.getSocketFactory());
                        if (null != response) {
                            try {
                                String s = new String(response, "UTF-8");
                                SdkLog.note("JalriRoSDK.Messages sendEvents ---> respStr: " + s);
                                if (!s.equals("success")) {
                                    JSONObject resJson = new JSONObject(s);
                                    if (resJson.has("error_code")) {
                                        int statusCode = resJson.optInt("error_code");
                                        if (statusCode >= 40000 && statusCode < 40006) {
                                            SdkLog.warn("JalriRoSDK.Messages", "Illegal appId " + token);
                                        }
                                    }
                                }
                                if (failureCount > 0) {
                                    // We've successfully sent traffic, and therefore have some indication
                                    // that the internet is visible.
                                    failureCount = 0;
                                    // Once traffic gets through after failures, the pending retry
                                    // flush for this app is dropped, because this loop is already
                                    // draining the queue.
                                    removeMessages(FLUSH_QUEUE, token);
                                }
                                deleteEvents = true;
                            } catch (final UnsupportedEncodingException e) {
                                // Impossible
                                SdkLog.error("JalriRoSDK.Messages", "UTF-8 not supported on this platform?", e);
                                deleteEvents = true;
                            } catch (JSONException e) {
                                /* retried later */
                            }
                        }
                    } catch (final OutOfMemoryError e) {
                        SdkLog.error("JalriRoSDK.Messages", "Out of memory when posting events data.", e);
                        deleteEvents = true;
                    } catch (Exception e) {
                        deleteEvents = false;
                    }

                    if (deleteEvents) {
                        jalriRoDbAdapter.deleteSentRecords(lastId, token, true);
                        String[] eventsDataNew = jalriRoDbAdapter.fetchRecords(token, true);
                        eventsData = eventsDataNew;
                        // A null fetch result ends the loop through its null check; the old count
                        // is kept only to avoid unboxing null.
                        totalEventsSent = null == eventsData ? totalEventsSent : Integer.valueOf(eventsData[2]);
                    } else {
                        removeMessages(FLUSH_QUEUE, token);
                        // The retry delay doubles with each failure starting from one minute:
                        // failureCount 0 gives 60000 ms, 2 gives 240000 ms, and 4 would give
                        // 960000 ms but is capped at 600000 ms. removeMessages first makes this
                        // retry the only pending flush for the app.
                        retryDelay = Math.max((long) Math.pow(2, failureCount) * 60 * 1000, retryDelay);
                        retryDelay = Math.min(retryDelay, 10 * 60 * 1000);
                        Message retryMessage = Message.obtain();
                        retryMessage.what = FLUSH_QUEUE;
                        retryMessage.obj = token;
                        sendMessageDelayed(retryMessage, retryDelay);

                        failureCount++;
                        return;
                    }
                }
            }

            /**
             * Skips the upload entirely when the network check fails; the records stay stored for
             * a later flush. The URL is the app's configured endpoint plus the batch path with the
             * appid.
             */
            private void flushEvents(JalriRoDbAdapter jalriRoDbAdapter, String token) {
                if (!deviceInfo.isNetworkConnected(config.isUploadOnlyWifi())) {
                    return;
                }

                String endpointUrl = config.getEndpoint(token) + "/v1/batchTrackEvents?appid=" + token;
                sendEvents(jalriRoDbAdapter, token, endpointUrl);
            }

            /**
             * deviceInfo and dbAdapter are built lazily on the worker thread. Timed-out records,
             * older than now minus the data expiration, are purged once, when the adapter is first
             * opened.
             */
            @Override
            public void handleMessage(Message msg) {
                SdkLog.note("JalriRoSDK.Messages handleMessage ---> msg: " + msg);
                if (null == deviceInfo) {
                    deviceInfo = SystemInfo.getInstance(context);
                }

                if (null == dbAdapter) {
                    dbAdapter = JalriRoDbAdapter.getInstance(context);
                    dbAdapter.deleteTimedOutRecords(System.currentTimeMillis() - config.getDataExpiration());
                }

                try {
                    // -3 means nothing was inserted. Only the TRACK_EVENT branch replaces it, with
                    // the value insertRecord returns, and that value drives the flush decision
                    // after the dispatch.
                    int queueCount = -3;
                    String appName = null;

                    if (msg.what == TRACK_EVENT) {
                        EventDescription eventDescription = (EventDescription) msg.obj;
                        JSONObject eventsJson = null;
                        appName = eventDescription.getAppName();
                        try {
                            // An app-update event is recorded only when updateStoredPair returns
                            // the previous name and code; otherwise it is dropped. The old code is
                            // stored as an Integer.
                            if (eventDescription.getEventName().equals("mobile_app_updated")) {
                                final String[] oldVersionPair = identityStore.updateStoredPair(deviceInfo.getVersionName(), deviceInfo.getVersionCode());
                                if (null != oldVersionPair) {
                                    eventsJson = buildEventJson(eventDescription);
                                    eventsJson.put("oldVersion", oldVersionPair[0]);
                                    eventsJson.put("oldVersionCode", Integer.valueOf(oldVersionPair[1]));
                                }
                            } else {
                                eventsJson = buildEventJson(eventDescription);

                                // The timing key is the built event's targetName, so open and exit
                                // events for the same view must end up with the same filled-in
                                // name.
                                if (eventDescription.getEventName().equals("open_mobile_view")) {
                                    // This reads the targetName from the built event, after it
                                    // has been filled in and truncated.
                                    String viewName = eventsJson.optString("targetName");
                                    viewOpenTimes.put(viewName, eventDescription.getTimeStamp());
                                } else if (eventDescription.getEventName().equals("exit_mobile_view")) {
                                    String viewName = eventsJson.optString("targetName");
                                    Long openTime = viewOpenTimes.get(viewName);
                                    // An exit with no recorded open gets a fixed duration:
                                    // timestamp minus (timestamp - 10) is 10 ms.
                                    if (null == openTime) {
                                        openTime = eventDescription.getTimeStamp() - 10;
                                    } else {
                                        viewOpenTimes.remove(viewName);
                                    }
                                    eventsJson.put("viewDuration", eventDescription.getTimeStamp() - openTime);
                                }
                            }

                            if (null != eventsJson) {
                                SdkLog.note("JalriRoSDK.Messages handleMessage ---> Receive event: " + eventDescription.getEventName());
                                queueCount = dbAdapter.insertRecord(eventsJson, appName, eventDescription.isFlushNow());
                            }
                        } catch (JSONException e) {
                            SdkLog.error("JalriRoSDK.Messages", "Exception tracking event " + eventDescription.getEventName(), e);
                        }

                    } else if (msg.what == SET_UTM_VALUE) {
                        SetUtmDescription setUtmDescription = (SetUtmDescription) msg.obj;
                        appName = setUtmDescription.getAppName();
                        // An overwrite always opens a new session and queues a device-info upload.
                        // Otherwise a non-empty hash from updateDeviceHash starts a session and an
                        // empty or null one advances the current session.
                        if (setUtmDescription.isOverwrite()) {
                            identityStore.startSession(setUtmDescription.getTimeStamp());
                            send(new DeviceInfoDescription(System.currentTimeMillis(), appName));
                        } else {
                            String deviceHash = identityStore.updateDeviceHash();
                            if (null != deviceHash && !deviceHash.isEmpty()) {
                                identityStore.startSession(setUtmDescription.getTimeStamp());
                            } else {
                                identityStore.advanceSession(setUtmDescription.getTimeStamp());
                            }
                        }

                    } else if (msg.what == UPDATE_PUSH_INFO) {
                        PushInfoDescription pushInfoDescription = (PushInfoDescription) msg.obj;
                        appName = pushInfoDescription.getAppName();
                        // When no push id was given, the provider's library is queried through
                        // reflection, and the result, possibly null, is saved as is.
                        identityStore.savePushId(
                                pushInfoDescription.getProvider(),
                                null != pushInfoDescription.getPushId() ?
                                        pushInfoDescription.getPushId() :
                                        getRegistrationId(pushInfoDescription.getProvider()));
                        // Update & Check
                        if (identityStore.needsPushRegistration(pushInfoDescription.getProvider())) {
                            JSONObject jsonPushInfo = buildPushInfoJson(pushInfoDescription.getProvider());
                            SdkLog.note("JalriRoSDK.Messages handleMessage ---> Update push Info: " + jsonPushInfo);
                            if (null != jsonPushInfo) {
                                sendPushInfo(jsonPushInfo, appName);
                            }
                        }
                    } else if (msg.what == SYNC_JPUSH) {
                        JpushNotiDescription jpushNotiDescription = (JpushNotiDescription) msg.obj;
                        appName = jpushNotiDescription.getAppName();
                        handleJpushNoti(jpushNotiDescription);

                    } else if (msg.what == SYNC_GETUI) {
                        GetuiNotiDescription getuiNotiDescription = (GetuiNotiDescription) msg.obj;
                        appName = getuiNotiDescription.getAppName();
                        handleGetuiNoti(getuiNotiDescription);

                    } else if (msg.what == UPDATE_DEVICE_INFO) {
                        DeviceInfoDescription deviceInfoDescription = (DeviceInfoDescription) msg.obj;
                        appName = deviceInfoDescription.getAppName();
                        // This local map hides the SystemInfo field named deviceInfo for the rest
                        // of the branch.
                        Map<String, String> deviceInfo = SystemInfo.getDeviceInfo(context);
                        if (identityStore.isDeviceInfoChanged(deviceInfo)) {
                            // Update & Check
                            JSONObject jsonDeviceInfo = buildUtmPayload(deviceInfo);
                            SdkLog.note("JalriRoSDK.Messages handleMessage ---> Update device Info: " + jsonDeviceInfo);
                            if (null != jsonDeviceInfo) {
                                sendDeviceInfo(jsonDeviceInfo, appName);
                            }
                        }
                    } else if (msg.what == SET_IDENTITY_WORKER) {
                        SetIdentityDescription setIdentityDescription = (SetIdentityDescription) msg.obj;
                        appName = setIdentityDescription.getAppName();

                        JalriRoSDK.JalriRoIdentity identity = identityStore.updateIdentity(setIdentityDescription.getIdentityType(), setIdentityDescription.getIdentityValue());

                        // A changed identity, shown by a non-null result from updateIdentity, or a
                        // forced update re-posts device info and both providers' push info 3000 ms
                        // later, each as its own message.
                        if (setIdentityDescription.isForceUpdate() || null != identity) {
                            if (setIdentityDescription.isForceUpdate() && (null == identity || identity.getType().isEmpty() || identity.getValue().isEmpty())) {
                                // 登出时开启新会话
                                identityStore.startSession(System.currentTimeMillis());
                            }
                            postDeviceInfoDelayed(new DeviceInfoDescription(System.currentTimeMillis(), appName), 3000);
                            send(new PushInfoDescription(System.currentTimeMillis(), appName, "jpush", null), 3000);
                            send(new PushInfoDescription(System.currentTimeMillis(), appName, "getui", null), 3000);
                        }
                    } else if (msg.what == FLUSH_QUEUE) {
                        appName = (String) msg.obj;
                        flushEvents(dbAdapter, appName);
                    } else if (msg.what == KILL_WORKER) {
                        // handlerLock is held while the database is reset, handler is cleared and
                        // the looper quits. So enqueueDelayed either posts to the old handler
                        // first or later finds null and starts a new thread.
                        SdkLog.info("JalriRoSDK.Messages", "Worker received a hard kill. Dumping all events and force-killing. Thread id: " + Thread.currentThread().getId());
                        synchronized (handlerLock) {
                            dbAdapter.resetDatabase();
                            handler = null;
                            Looper looper = Looper.myLooper();
                            if (null != looper) {
                                looper.quit();
                            }
                        }
                    } else {
                        SdkLog.warn("JalriRoSDK.Messages", "Unexpected message received by JalriRoSDK worker: " + msg);
                    }

                    // Flush right away only when the queue is full, no earlier send has failed and the app is known
                    if ((queueCount >= config.getBulkUploadLimit() || queueCount == -2)
                            && failureCount <= 0 && null != appName) {

                        // An immediate flush happens when the count reaches the bulk limit or
                        // insertRecord returns -2, but only while no send has failed and an app
                        // name is known.
                        flushEvents(dbAdapter, appName);

                    } else if (queueCount > 0 && !hasMessages(FLUSH_QUEUE, appName)) {
                        long flushInterval = config.getFlushInterval();
                        if (flushInterval >= 0) {
                            Message flushMsg = Message.obtain();
                            flushMsg.what = FLUSH_QUEUE;
                            flushMsg.obj = appName;
                            sendMessageDelayed(flushMsg, flushInterval);
                        }
                    }

                } catch (final Exception e) {
                    // Any unhandled exception stops this worker. handler is cleared so the next
                    // enqueue starts a fresh thread. On API 18 and later, quitSafely still
                    // delivers messages that are already due and drops later ones, while quit
                    // drops everything pending.
                    SdkLog.error("JalriRoSDK.Messages", "Worker threw an unhandled exception!", e);
                    synchronized (handlerLock) {
                        handler = null;
                        try {
                            Looper looper = Looper.myLooper();
                            if (null != looper) {
                                if (Build.VERSION.SDK_INT >= 18) {
                                    looper.quitSafely();
                                } else {
                                    looper.quit();
                                }
                            }
                            SdkLog.error("JalriRoSDK.Messages", "JalriRoSDK will not process any more analytics messages!", e);
                        } catch (Exception tooLate) {
                            SdkLog.error("JalriRoSDK.Messages", "Could not halt looper!", tooLate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the device-info map, session values, identity and hardware fields to an event. Later
     * puts overwrite any map key with the same name. Optional values are added only when they are
     * non-null.
     */
    private void addDeviceFields(JSONObject eventsJson) throws JSONException {
        Map<String, String> deviceProperties = SystemInfo.getDeviceInfo(context);
        for (String key : deviceProperties.keySet()) {
            eventsJson.put(key, deviceProperties.get(key));
        }
        // Reads the worker's SystemInfo. handleMessage sets it before any event is built, so this
        // must only run from the handler thread.
        SystemInfo deviceInfo = worker.deviceInfo;
        String utma = identityStore.getToken();

        if (null != utma) {
            eventsJson.put("utma", utma);
        }

        String utmb = identityStore.getStamp();

        if (null != utmb) {
            eventsJson.put("utmb", utmb);
        }

        JalriRoSDK.JalriRoIdentity identity = identityStore.getIdentity();
        // c_transform is set to 1 only when both identity parts are non-empty, the same check used
        // for the push and device-info payloads.
        if (null != identity && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
            eventsJson.put("identityType", identity.getType());
            eventsJson.put("identityValue", identity.getValue());
            eventsJson.put("c_transform", 1);
        }

        eventsJson.put("platform", "android");
        eventsJson.put("libVersion", "2.0.0");
        eventsJson.put("osVersion", deviceInfo.getOsVersion());
        DisplayMetrics displayMetrics = deviceInfo.getDisplayMetrics();
        eventsJson.put("screenDpi", displayMetrics.densityDpi);
        eventsJson.put("screenWidth", displayMetrics.widthPixels);
        eventsJson.put("screenHeight", displayMetrics.heightPixels);

        String applicationVersionName = deviceInfo.getVersionName();
        if (null != applicationVersionName) {
            eventsJson.put("appVersion", applicationVersionName);
        }
        final Integer applicationVersionCode = deviceInfo.getVersionCode();
        if (null != applicationVersionCode) {
            eventsJson.put("appVersionCode", applicationVersionCode);
        }

        String carrier = deviceInfo.getNetworkOperatorName();
        if (null != carrier) {
            eventsJson.put("carrier", carrier);
        }

        String network = deviceInfo.getNetworkType();
        if (null != network) {
            eventsJson.put("network", network);
        }

        Boolean hasNFC = deviceInfo.hasNfc();
        if (null != hasNFC) {
            eventsJson.put("hasNfc", hasNFC.booleanValue());
        }

        Boolean hasTelephony = deviceInfo.hasTelephony();
        if (null != hasTelephony) {
            eventsJson.put("hasTelephony", hasTelephony.booleanValue());
        }

        Boolean bluetoothEnabled = deviceInfo.isBluetoothEnabled();
        if (null != bluetoothEnabled) {
            eventsJson.put("bluetoothEnabled", bluetoothEnabled);
        }

        String bluetoothVersion = deviceInfo.getBluetoothType();
        if (null != bluetoothVersion) {
            eventsJson.put("bluetoothVersion", bluetoothVersion);
        }

    }

}
