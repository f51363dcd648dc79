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

import cn.lorrolor.conversation.restful.templateid.TemplateidManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;

/**
 * Debug logging: a line logged by SDK code reaches logcat and the disk file once the adapters of
 * XNSDKUICore.enableDebug(true) are set, and nothing is printed without them (debug off).
 * The adapters are built here as enableDebug builds them, as XNSDKUICore is not in the build yet.
 */
@RunWith(RobolectricTestRunner.class)
public class NLoggerTest {

    private String url;

    @Before
    public void setUp() throws Exception {
        GlobalUtilFactory.appContext = RuntimeEnvironment.getApplication();
        ServerSocket closed = new ServerSocket(0);
        url = "http://127.0.0.1:" + closed.getLocalPort() + "/templates";
        closed.close();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        NLogger.clearLogAdapters();
    }

    @Test
    public void debugLineReachesLogcatAndDisk() throws Exception {
        NLogger.clearLogAdapters();
        NLogger.addLogAdapter(AndroidLogAdapter.getInstance(PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false).methodCount(8).tag("LorrolorLog").build()));
        NLogger.addLogAdapter(DiskLogAdapter.getInstance(CsvFormatStrategy.newBuilder()
                .tag("LorrolorLog").build()));

        // logs "获取接待组列表url: %s; 结果：%s" under the tag 接待组列表
        TemplateidManager.getInstance().getTemplateidInfo(url);

        assertTrue(logcatHas("LorrolorLog-接待组列表", url));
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
        NLogger.clearLogAdapters();
        TemplateidManager.getInstance().getTemplateidInfo(url);
        assertFalse(logcatHas("LorrolorLog-接待组列表", url));
    }

    private static boolean logcatHas(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tag.equals(item.tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
