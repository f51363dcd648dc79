package cn.lorrolor.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.api.inf.outer.OnUnreadMsgListener;

import com.lorrolor.xnchatui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J31: the host starts push; while the chat window is closed and the app is in the background, what
 * the agent says becomes a notification of the push module.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMessagePushTest {

    @Rule
    public final ChatWindowFixture f = new ChatWindowFixture();

    @Test
    public void anAgentMessageWhileTheWindowIsClosedBecomesANotification() throws Exception {
        // Push is set up before the window opens, so it is already in place when the window
        // closes.
        Lorrolor.getInstance().initNtPush(f.host, PushType.jpush);
        f.open("");
        // The user leaves the window with its back arrow; the app goes to the background.
        f.chat.findViewById(R.id.nt_iv_chat_keyback).performClick();
        // The activity controller is run through to destroyed and dropped from the fixture, so no
        // chat window exists when the agent speaks.
        f.window.pause().stop().destroy();
        f.window = null;

        f.server.agentSay(null, "Your parcel left the store");
        final ShadowNotificationManager notes = shadowOf((NotificationManager)
                f.host.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits until the shadow notification manager holds any notification.
        f.until("a notification", new Callable<Boolean>() {
            public Boolean call() {
                return notes.size() > 0;
            }
        });
        Notification note = notes.getAllNotifications().get(0);
        // The agent's words become the notification's content text as sent.
        assertEquals("Your parcel left the store", shadowOf(note).getContentText().toString());
        assertEquals(R.drawable.nt_logo, note.getSmallIcon().getResId());
    }
    /** Push switched off by the host: the message is counted as unread but shows no notification. */
    @Test
    public void withPushSwitchedOffNoNotificationShows() throws Exception {
        Lorrolor.getInstance().initNtPush(f.host, PushType.jpush);
        Lorrolor.getInstance().setPushEnable(false);
        final List<String> unread = new ArrayList<>();
        Lorrolor.getInstance().setOnUnreadMsgListener(new OnUnreadMsgListener() {
            public void onUnReadMsg(String settingId, String name, String message, long time, int count) {
                unread.add(message);
            }
        });
        try {
            f.open("");
            f.chat.findViewById(R.id.nt_iv_chat_keyback).performClick();
            f.window.pause().stop().destroy();
            f.window = null;

            f.server.agentSay(null, "Nobody is told");
            // The unread callback shows the message was handled, so the check that no notification
            // appeared is made after it and not before.
            f.until("the unread count", new Callable<Boolean>() {
                public Boolean call() {
                    return unread.contains("Nobody is told");
                }
            });
            assertEquals(0, shadowOf((NotificationManager) f.host.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        } finally {
            // Lorrolor is a singleton: push is switched back on and the listener cleared even when
            // an assertion fails.
            Lorrolor.getInstance().setPushEnable(true);
            Lorrolor.getInstance().setOnUnreadMsgListener(null);
        }
    }
}
