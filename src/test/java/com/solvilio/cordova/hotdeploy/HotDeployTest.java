package com.solvilio.cordova.hotdeploy;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;

import com.baidu.security.api.IntentWhitelistFilter;
import com.baidu.security.api.SafeZipFile;
import com.solvilio.cordova.CordovaHost;
import com.solvilio.cordova.hotdeploy.utils.Constant;
import com.solvilio.cordova.hotdeploy.utils.UnZipUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotDeployTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CordovaHost host;
    private CallbackContext callback;
    private HttpServer server;
    /**
     * Two entries, so the unzip trace below has two steps.
     */
    private final byte[] update = zip("index.html", "<h1>v2</h1>", "js/app.js", "var v = 2;");

    @Before
    public void setUp() throws IOException {
        host = CordovaHost.start();
        // HotDeploy1 is the callback id the polled replies are matched on.
        callback = new CallbackContext("HotDeploy1", host.webView());
        host.poll(0); // the page's bridge is up (results sent before it are dropped)
        // Shared storage as on a device: the public folders (Download/) lie in the storage root.
        Path sdcard = RuntimeEnvironment.getTempDirectory().create("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // The update server on loopback: /www.zip is the update, anything else is 404.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                boolean found = ex.getRequestURI().getPath().equals("/www.zip");
                // A length of -1 tells HttpServer there is no body, as for the 404.
                ex.sendResponseHeaders(found ? 200 : 404, found ? update.length : -1);
                if (found) {
                    ex.getResponseBody().write(update);
                }
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void wwwZipIsDownloadedWithProgressAndUnzippedIntoPlace() throws IOException {
        HotDeployExample example = new HotDeployExample(app, callback, "v2");
        example.updateWww(url("/www.zip"));
        // Waits up to 10 s for the success reply that follows unzip's done message.
        String reply = host.poll(10000);
        assertTrue(reply, reply.contains("S01 HotDeploy1"));
        // getDir("v2") names the app_v2 folder the unzip wrote into.
        File dir = app.getDir("v2", Context.MODE_PRIVATE);
        assertEquals("<h1>v2</h1>", read(new File(dir, "index.html")));
        assertEquals("var v = 2;", read(new File(dir, "js/app.js")));
        String trace = trace(example);
        // Any number of download percentages ending at 100, then saved (4), unzip at 50 and 100
        // for the two entries, then done (5).
        assertTrue(trace, trace.matches("(2:\\d+ )*2:100 4 3:50 3:100 5"));
    }

    @Test
    public void failedDownloadIsReportedToTheCallback() {
        // The server answers 404 for this path, so the download fails.
        new HotDeployExample(app, callback, "v3").updateWww(url("/missing.zip"));
        String reply = host.poll(10000);
        // A failure for HotDeploy1 whose payload holds status 12.
        assertTrue(reply, reply.contains("F09 HotDeploy1") && reply.contains("\"status\":12"));
    }

    @Test
    public void unzipErrorIsReportedToTheCallback() throws IOException {
        write(app.getFileStreamPath("www.zip"), "not a zip".getBytes(StandardCharsets.UTF_8));
        HotDeployExample example = new HotDeployExample(app, callback, "bad");
        // Calls unzip directly, so no download messages come first.
        new UnZipUtil(app, example).unzip("www.zip", "bad", callback);
        String reply = host.poll(1000);
        assertTrue(reply, reply.contains("F09 HotDeploy1") && reply.contains("\"status\":13"));
        // An empty trace: no unzip progress and no done message before the failure.
        assertEquals("", trace(example));
    }

    @Test
    public void zipEntriesLeavingTheFolderAreRefused() throws IOException {
        // The second entry climbs out of the target folder with "../".
        byte[] evil = zip("index.html", "ok", "../escaped.txt", "evil");
        write(app.getFileStreamPath("www.zip"), evil);
        File dir = app.getDir("slip", Context.MODE_PRIVATE);
        // Where that entry would land: beside app_slip, in its parent folder.
        File escaped = new File(dir.getParentFile(), "escaped.txt");
        // SafeZipFile flags the archive as invalid before any unzip.
        assertFalse(new SafeZipFile(app.getFileStreamPath("www.zip")).isZipFileValid());

        new UnZipUtil(app, new HotDeployExample(app, callback, "slip")).unzip("www.zip", "slip", callback);
        // The entry that stays inside the folder is still written.
        assertEquals("ok", read(new File(dir, "index.html")));
        assertFalse(escaped.exists());

        // The normal update passes the same check.
        write(app.getFileStreamPath("www.zip"), update);
        assertTrue(new SafeZipFile(app.getFileStreamPath("www.zip")).isZipFileValid());
    }

    @Test
    public void apkIsDownloadedAndInstalledThroughTheFileProvider() throws IOException {
        HotDeployExample example = new HotDeployExample(app, callback, "apk");
        // Nothing is fetched from this URL under the shadow DownloadManager; the test finishes the
        // request itself.
        example.updateApk("http://127.0.0.1:1/app.apk", "2.0");
        // The device's part: DownloadManager saves the file, reports progress and completion.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app2.0.apk");
        ShadowDownloadManager.ShadowRequest request = complete(DownloadManager.STATUS_SUCCESSFUL, apk);
        // The request must have been enqueued with that file as its destination.
        assertEquals(Uri.fromFile(apk), request.getDestination());

        // One APK progress message (1), then download complete (7).
        assertEquals("1 7", trace(example));
        assertEquals("app2.0.apk", example.messages.get(1).getData().getString("fileName"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a FileProvider content URI, with read permission granted to
        // the installer.
        assertEquals("content://com.foton.suichexing.mobile.fileprovider/download/app2.0.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedApkDownloadIsNotInstalled() throws IOException {
        HotDeployExample example = new HotDeployExample(app, callback, "apk");
        example.updateApk("http://127.0.0.1:1/app.apk", "3.0");
        // A failed status writes no file.
        complete(DownloadManager.STATUS_FAILED,
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app3.0.apk"));
        // Only the progress message: without a 7 no installer is opened.
        assertEquals("1", trace(example));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void intentWhitelistPassesOnlyListedExplicitTargets() {
        IntentWhitelistFilter filter = new IntentWhitelistFilter();
        // CordovaActivity is listed; its subclass CordovaHost and an implicit VIEW intent are not.
        assertTrue(filter.filterIntent(app, new Intent(app, CordovaActivity.class)));
        assertFalse(filter.filterIntent(app, new Intent(app, CordovaHost.class)));
        assertFalse(filter.filterIntent(app, new Intent(Intent.ACTION_VIEW)));
    }

    /** Finishes the enqueued download with the given status, as the download provider would. */
    private ShadowDownloadManager.ShadowRequest complete(int status, File file) throws IOException {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Looks the request up under Constant.DOWNLOAD_ID, so this only works if the download got
        // that id.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(Constant.DOWNLOAD_ID));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            write(file, new byte[] {1, 2, 3, 4});
        }
        // Size and bytes so far are both 4, so the progress reads as complete.
        request.setTotalSize(4);
        request.setBytesSoFar(4);
        request.setStatus(status);
        // Wakes the content observer registered on the downloads URI; the broadcast below wakes
        // the completion receiver.
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + Constant.DOWNLOAD_ID), null);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Constant.DOWNLOAD_ID));
        // Runs the messages both posted to the handler on the main looper.
        ShadowLooper.idleMainLooper();
        return request;
    }

    /** The handler's messages: "what", with ":percent" for the www.zip download (2) and unzip (3). */
    private static String trace(HotDeployExample example) {
        StringBuilder sb = new StringBuilder();
        for (Message m : example.messages) {
            // Space-separated; only kinds 2 and 3 carry their percentage from arg1.
            sb.append(sb.length() > 0 ? " " : "").append(m.what);
            if (m.what == 2 || m.what == 3) {
                sb.append(':').append(m.arg1);
            }
        }
        return sb.toString();
    }

    private static byte[] zip(String... namesAndTexts) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            // Arguments come in name, text pairs; an odd count fails on the missing text.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // An I/O error while building the in-memory zip becomes an assertion failure.
            throw new AssertionError(e);
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        // Creates parent folders so targets such as Download/ can be written.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static String read(File file) throws IOException {
        // Read as UTF-8, matching how zip() and the tests write text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
