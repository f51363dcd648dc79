package cn.lorrolor.filecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.ChatSiteServer;
import cn.lorrolor.manager.SDKCoreManager;

/**
 * A voice message's file uploaded as NSDKMsgUtils does it (SDKCoreManager.uploadFile, which
 * runs NtUploadFileManager) to the file server named in the server list.
 */
@RunWith(RobolectricTestRunner.class)
public class NtUploadFileManagerTest {

    private static final String REPLY = "{\"data\":{\"srcFile\":{\"url\":\"http://127.0.0.1/v/1.amr\",\"fileName\":\"1.amr\"}}}";

    private ChatSiteServer server;
    private File voice;

    @Before
    public void setUp() throws Exception {
        ChatSdk.reset();
        server = ChatSiteServer.start();
        server.reply("/fs/file/voice", 200, REPLY);
        ChatSdk.init(server);
        voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.amr");
        Files.write(voice.toPath(), "#!AMR\n-voice-bytes-".getBytes(StandardCharsets.ISO_8859_1));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void voiceFileReachesTheFileServerAsMultipart() {
        String reply = SDKCoreManager.getInstance().uploadFile(voice.getPath(), NtUploadFileManager.FileType.VOICE);

        assertEquals(REPLY, reply);
        assertEquals(1, server.requests("/fs/").size());
        ChatSiteServer.Request upload = server.requests("/fs/").get(0);
        assertEquals("POST", upload.method);
        assertEquals("/fs/file/voice", upload.uri);
        assertTrue(upload.contentType, upload.contentType.startsWith("multipart/form-data; boundary="));
        String body = upload.bodyText();
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"path\"\r\n\r\n/guest\r\n"));
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"voice.amr\""));
        assertTrue(body, body.contains("\r\n\r\n#!AMR\n-voice-bytes-\r\n"));
    }

    @Test
    public void failedUploadsGiveNoReply() throws Exception {
        // the file server refuses
        server.reply("/fs/file/voice", 500, "{\"error\":\"full\"}");
        assertNull(SDKCoreManager.getInstance().uploadFile(voice.getPath(), NtUploadFileManager.FileType.VOICE));
        assertEquals(1, server.requests("/fs/").size());

        // an empty recording is not sent
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.amr");
        empty.createNewFile();
        assertNull(SDKCoreManager.getInstance().uploadFile(empty.getPath(), NtUploadFileManager.FileType.VOICE));
        assertEquals(1, server.requests("/fs/").size());
    }
}
