package cn.lorrolor.dbcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.chatuicore.XNChatUICoreListener;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.utils.entity.NMsg;

/**
 * Local message store: after login (which opens the user's database through NDbManger), the
 * messages SDKCoreManager.saveMsg stores (as NSDKMsgUtils does while sending) are read back by the
 * chat window's local history (NSDKMsgUtils.showHistoryMsg → XNDbHelper.selectMsg).
 */
@RunWith(RobolectricTestRunner.class)
public class XNDbHelperTest {

    private static final String TEMPLATE = "kf_9001_1000";
    private static final String CONVER = "kf_9001_1000_conv1";

    @Rule
    public final ChatSdk.Site chat = new ChatSdk.Site();

    private final List<NMsg> shown = new ArrayList<NMsg>();

    @Test
    public void storedMessagesComeBackAsHistory() throws Exception {
        assertEquals(0, ChatSdk.login("u1001", "Alice"));
        Lorrolor.getInstance().setTemplateID(TEMPLATE);
        watchChatWindow();

        save(11, "m-text", 1000L, text("hello", 0));
        // a picture is stored before its upload and again with the uploaded addresses
        save(12, "m-pic", 2000L, picture("", 0));
        waitForStored("", 2);
        save(12, "m-pic", 2000L, picture("http://127.0.0.1/p/1.jpg", 0));
        waitForStored("http://127.0.0.1/p/1.jpg", 2);
        // the server acknowledged the picture
        SDKCoreManager.getInstance().updateMsgStatus("m-pic", 1);

        assertTrue(NSDKMsgUtils.getInstance().showHistoryMsg(20));
        assertEquals(2, shown.size());
        assertEquals("m-text", shown.get(0).msgID);
        assertEquals("hello", shown.get(0).msgContent);
        assertEquals(1000L, shown.get(0).msgTime);
        assertEquals(2, shown.get(0).sendStatus); // never acknowledged: failed
        assertEquals("m-pic", shown.get(1).msgID);
        assertEquals("http://127.0.0.1/p/1.jpg", shown.get(1).thumbUrl);
        assertEquals(1, shown.get(1).sendStatus);
        assertEquals(CONVER, shown.get(1).converID);
    }

    @Test
    public void nothingIsStoredWithoutALogin() throws Exception {
        chat.server.fail("/account/login", 503, 1);
        assertEquals(11001, ChatSdk.login("u1001", "Alice"));
        assertNull(NDbManger.getInstance().getNDBHelper());

        Lorrolor.getInstance().setTemplateID(TEMPLATE);
        save(11, "m-text", 1000L, text("hello", 0));
        assertFalse(NSDKMsgUtils.getInstance().showHistoryMsg(20));
    }

    private void save(int type, String msgId, long time, JSONObject content) throws Exception {
        content.put("createTime", time);
        SDKCoreManager.getInstance().saveMsg(type, content.toString(), 1, msgId, CONVER, TEMPLATE);
    }

    private static JSONObject text(String message, int sendstatus) throws Exception {
        JSONObject jso = new JSONObject();
        jso.put("sys", 0);
        jso.put("message", message);
        jso.put("sendstatus", sendstatus);
        return jso;
    }

    private static JSONObject picture(String url, int sendstatus) throws Exception {
        JSONObject jso = text("1.jpg", sendstatus);
        jso.put("url", url);
        jso.put("sourceurl", url);
        jso.put("size", "2048");
        jso.put("picpath", "/sdcard/1.jpg");
        jso.put("picthumbpath", "/sdcard/1_t.jpg");
        return jso;
    }

    /** Waits until the pool thread has stored rows messages, the picture with this url. */
    private void waitForStored(final String url, final int rows) throws Exception {
        ChatSdk.waitFor(rows + " stored messages, picture at " + url, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                XNDbHelper helper = NDbManger.getInstance().getNDBHelper();
                assertNotNull(helper);
                List<JSONObject> stored = helper.selectMsg(TEMPLATE, 20, 0);
                if (stored == null || stored.size() != rows) {
                    return false;
                }
                for (JSONObject row : stored) {
                    if (row.getString("msgId").equals("m-pic")) {
                        return new JSONObject(row.getString("msgContent")).getString("url").equals(url);
                    }
                }
                return false;
            }
        });
    }

    /** The chat window's listener: keeps the list it is last told to show. */
    private void watchChatWindow() {
        NSDKMsgUtils.getInstance().setNChatUICoreListener((XNChatUICoreListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{XNChatUICoreListener.class}, new InvocationHandler() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onNotifyFreshListview")) {
                            shown.clear();
                            shown.addAll((List<NMsg>) args[0]);
                        }
                        return null;
                    }
                }));
    }
}
