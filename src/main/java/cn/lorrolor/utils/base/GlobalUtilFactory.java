package cn.lorrolor.utils.base;

import android.content.Context;
import android.text.TextUtils;

/**
 * 进程内的SDK全局状态：站点id、应用context、推送开关、加密方式、应用状态，以及唯一的 GlobalUtil。
 * getGlobalUtil() is null until init(GlobalConfig) has succeeded once; later inits update the same
 * GlobalUtil instance, because screens keep a reference to it; an init for another site clears the
 * last site's conversation and reception group in it.
 */
public class GlobalUtilFactory {

    public static String siteId;

    /** Application context, set by SDKCoreManager.init / init4app. */
    public static Context appContext;

    /** 1 once the SDK was initialised in this process; -1 marks a process restored without init. */
    public static int appStatus = -1;

    /** 0: the local DB is named after the user id; otherwise after the ntid. Sent with chat requests. */
    public static int encryption = 0;

    /** The user's push switch (setPushEnable). */
    public static boolean pushEnable = true;

    /** The push channel chosen with initNtPush (PushType.toString()); null until then. */
    public static String pushType;

    /** Push stopped while IM is connected. */
    public static boolean isStopPush = false;

    /** 1: the SDK itself shows a notification for IM messages received in the background. */
    public static int PUSH_CHANNEL = 1;

    private static GlobalUtil globalUtil;

    /** The site whose conversation and reception group the GlobalUtil holds. */
    private static String utilSiteId;

    public static GlobalUtil getGlobalUtil() {
        return globalUtil;
    }

    /**
     * Takes the configuration over: copies the site id into {@link #siteId} and the server
     * header and client type into the GlobalUtil (created on the first call).
     *
     * @return false for an unusable configuration (null, or no site id)
     */
    public static synchronized boolean init(GlobalConfig config) {
        if (config == null || TextUtils.isEmpty(config.siteId)) {
            return false;
        }
        // siteId is only set after the checks pass, so a rejected config leaves the previous site
        // in place.
        siteId = config.siteId;
        GlobalUtil util = globalUtil;
        // Reused rather than replaced, because screens hold a reference to the existing instance.
        if (util == null) {
            util = new GlobalUtil();
        }
        // Re-points the cache directories in case the instance was created before the context was
        // known.
        if (appContext != null) {
            util.setDirs(appContext);
        }
        // utilSiteId is null on the first init, so the first call also clears these fields and
        // records the site.
        if (!config.siteId.equals(utilSiteId)) {
            // another site: the last site's conversation and reception group are not its own
            util.converId = "";
            util.templateId = "";
            util.toUser = "";
            utilSiteId = config.siteId;
        }
        // Later inits overwrite these with the new config's values, including null.
        util.serverHeader = config.serverHeader;
        util.clientType = config.clientType;
        globalUtil = util;
        return true;
    }

    /**
     * @return true when push is switched on and a push channel was set up (initNtPush)
     */
    public static boolean checkPushEnable() {
        // Both are needed: the user's switch and a channel chosen through initNtPush.
        return pushEnable && !TextUtils.isEmpty(pushType);
    }
}
