/*
 * Follows a chat push from its arrival to a reply through the real receiver under Robolectric. The
 * push is delivered with the MyFirebaseMessagingServiceTest helper. The reply action of
 * notification 4255 is then filled with typed text the way the system fills it, and its
 * PendingIntent is sent. The test waits for the notification to report the send and checks that it
 * is gone after settling. Last it opens the chat to find the sent text.
 */
package ru.sylalio.library.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.service.MyFirebaseMessagingServiceTest;
import ru.sylalio.library.view.activity.chat.WebimChatActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Replying to a chat push from its notification. */
@RunWith(EaptekaTestRunner.class)
public class NotificationBroadcastReceiverTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aReplyAfterAColdStartIsSentAndTheNotificationSaysSoThenGoesAndTheChatShowsIt() throws Exception {
        TestAccounts.signIn("anna@example.com", "secret1");
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults); // as the start does
        // the process ends; the push wakes a new one, where the start has not run
        Field config = FirebaseRemoteConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        MyFirebaseMessagingServiceTest.push(host, "type", "OPERATOR_MESSAGE", "event", "add", "params", "[\"Мария\",\"Когда вам удобно?\"]", "message", "");
        // The first action is the inline reply whose remote input uses the key_text_reply result
        // key, the key the bundle below is filled under.
        Notification.Action reply = shadowOf(notifications).getNotification(4255).actions[0];

        // the system fills the typed text into the action's intent
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", "Завтра после обеда");
        Intent fillIn = new Intent();
        // addResultsToIntent packs the bundle under the action's remote inputs, which is where the
        // receiver looks for the text; sending with fillIn merges it into the action's own intent.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        reply.actionIntent.send(app, 0, fillIn);
        // The notification is first replaced by one saying the message was sent and disappears
        // only after settling, so the text is checked while waiting and the absence afterwards.
        host.waitFor(() -> shadowOf(notifications).getNotification(4255) != null
                && "Сообщение отправлено".equals(String.valueOf(shadowOf(notifications).getNotification(4255).extras.getCharSequence(Notification.EXTRA_TEXT))));
        host.settle();
        assertNull(shadowOf(notifications).getNotification(4255));

        // the reply went as the signed-in visitor with the chat key: the chat, opened after a start, shows it
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults); // as the start does
        ListView messages = host.start(new Intent(app, WebimChatActivity.class)).findViewById(R.id.chat_messages);
        assertEquals("Завтра после обеда", messages.getAdapter().getItem(0));
    }
}
