package cn.lorrolor.filecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.manager.SDKCoreManager;

/**
 * A voice message's file uploaded as NSDKMsgUtils does it (SDKCoreManager.uploadFile, which
 * runs NtUploadFileManager) to the file server named in the server list.
 */
@RunWith(RobolectricTestRunner.class)
public class NtUploadFileManagerTest {

    @Rule
    public final ChatSdk.Site chat = new ChatSdk.Site();

    private File voice;

    @Before
    public void setUp() throws Exception {
        voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.amr");
        Files.write(voice.toPath(), "#!AMR\n-voice-bytes-".getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void voiceFileReachesTheFileServerAsMultipart() throws Exception {
        String reply = SDKCoreManager.getInstance().uploadFile(voice.getPath(), NtUploadFileManager.FileType.VOICE);

        // the file server's answer, naming where it keeps the file
        JSONObject stored = chat.server.received("upload", 0).getJSONObject(0).getJSONObject("detail");
        assertEquals(stored.getString("url"),
                new JSONObject(reply).getJSONObject("data").getJSONObject("srcFile").getString("url"));
        assertEquals(1, chat.requests("/file/").size());
        JSONObject upload = chat.requests("/file/").get(0);
        assertEquals("POST", upload.getString("method"));
        assertEquals("/file/voice", upload.getString("uri"));
        String contentType = upload.getString("contentType");
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        String body = upload.getString("body");
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"path\"\r\n\r\n/guest\r\n"));
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"voice.amr\""));
        assertTrue(body, body.contains("\r\n\r\n#!AMR\n-voice-bytes-\r\n"));
    }

    @Test
    public void failedUploadsGiveNoReply() throws Exception {
        // the file server refuses
        chat.server.fail("/file/voice", 500, 1);
        assertNull(SDKCoreManager.getInstance().uploadFile(voice.getPath(), NtUploadFileManager.FileType.VOICE));
        assertEquals(1, chat.requests("/file/").size());

        // an empty recording is not sent
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.amr");
        empty.createNewFile();
        assertNull(SDKCoreManager.getInstance().uploadFile(empty.getPath(), NtUploadFileManager.FileType.VOICE));
        assertEquals(1, chat.requests("/file/").size());
    }
}
