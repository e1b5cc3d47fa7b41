package ru.sylalio.library.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.webimapp.android.sdk.WebimSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.service.MyFirebaseMessagingServiceTest;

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
    public void aReplyIsSentAndTheNotificationSaysSoThenGoes() throws Exception {
        MyFirebaseMessagingServiceTest.push(host, "type", "OPERATOR_MESSAGE", "event", "add", "params", "[\"Мария\",\"Когда вам удобно?\"]", "message", "");
        Notification.Action reply = shadowOf(notifications).getNotification(4255).actions[0];

        // the system fills the typed text into the action's intent
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", "Завтра после обеда");
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        reply.actionIntent.send(app, 0, fillIn);
        host.waitFor(() -> shadowOf(notifications).getNotification(4255) != null
                && "Сообщение отправлено".equals(String.valueOf(shadowOf(notifications).getNotification(4255).extras.getCharSequence(Notification.EXTRA_TEXT))));
        host.settle();
        assertNull(shadowOf(notifications).getNotification(4255));

        // the session the receiver opened took the reply (the local Webim session has no server to read it back from)
        BroadcastReceiver receiver = null;
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.broadcastReceiver instanceof NotificationBroadcastReceiver) receiver = registered.broadcastReceiver;
        }
        Field session = NotificationBroadcastReceiver.class.getDeclaredField("session");
        session.setAccessible(true);
        assertEquals("Завтра после обеда", ((WebimSession) session.get(receiver)).getStream().getMessages().get(0).getText());
    }
}
