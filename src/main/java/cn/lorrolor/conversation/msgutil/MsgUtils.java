/*
 * Makes message ids that increase within the process and prefixes them by client type. It also
 * gives a clock time corrected by the server offset that GlobalUtil holds.
 */
package cn.lorrolor.conversation.msgutil;

import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.concurrent.atomic.AtomicLong;

public class MsgUtils {

    /**
     * Holds the last id handed out, shared by all callers.
     */
    private static AtomicLong msgId = new AtomicLong(0);

    public static synchronized String getMsgId() {
        long time = System.currentTimeMillis();

        // Synchronization keeps this check and update atomic. If the clock stays at 1000 over
        // three calls, the ids are 1000, 1001 and 1002.
        if (time > msgId.get()) {
            msgId.set(time);
        } else {
            msgId.incrementAndGet();
        }

        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();

        // Client type 1 gets "aa"; any other type, or a missing GlobalUtil, gets "as".
        if (globalUtil != null && globalUtil.clientType == 1) {
            return "aa" + msgId.toString();
        } else {
            return "as" + msgId.toString();
        }
    }

    public static long getMsgTime() {
        long defaultTime = System.currentTimeMillis();
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // An offset of 0 or a missing GlobalUtil gives the local clock.
        if (globalUtil == null || globalUtil.serverTime_correct == 0L) {
            return defaultTime;
        } else {
            return defaultTime + globalUtil.serverTime_correct;
        }
    }
}
