package cn.lorrolor.network.imInf.utils.NLogger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.conversation.restful.templateid.TemplateidManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;

/**
 * Debug logging: after initSDK and enableDebug(true) (the SDK's API, as a host app calls it) a
 * line logged by SDK code reaches logcat and the disk file; enableDebug(false) turns it off.
 */
@RunWith(RobolectricTestRunner.class)
public class NLoggerTest {

    private String url;

    @Before
    public void setUp() throws Exception {
        ChatSdk.reset();
        ServerSocket closed = new ServerSocket(0);
        String base = "http://127.0.0.1:" + closed.getLocalPort();
        url = base + "/templates";
        closed.close();
        Lorrolor.getInstance().initSDK(RuntimeEnvironment.getApplication(), ChatSdk.SITE_ID, base);
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        NLogger.clearLogAdapters();
    }

    @Test
    public void debugLineReachesLogcatAndDisk() throws Exception {
        Lorrolor.getInstance().enableDebug(true);
        assertTrue(GlobalUtilFactory.getGlobalUtil().isDebug);

        // logs "获取接待组列表url: %s; 结果：%s" under the tag 接待组列表
        TemplateidManager.getInstance().getTemplateidInfo(url);

        // the tag gets a changing digit in front (enableDebug's log strategy)
        assertTrue(logcatHas("\\dLorrolorLog-接待组列表", url));
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("logger"), "logs_0.csv");
        String text = "";
        for (int i = 0; i < 50 && !text.contains(url); i++) {
            Thread.sleep(100);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains(",INFO,LorrolorLog-接待组列表,获取接待组列表url: " + url));
    }

    @Test
    public void debugOffPrintsNothing() {
        Lorrolor.getInstance().enableDebug(true);
        Lorrolor.getInstance().enableDebug(false);
        TemplateidManager.getInstance().getTemplateidInfo(url);
        assertFalse(logcatHas("\\d?LorrolorLog-接待组列表", url));
    }

    private static boolean logcatHas(String tagPattern, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.matches(tagPattern) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
