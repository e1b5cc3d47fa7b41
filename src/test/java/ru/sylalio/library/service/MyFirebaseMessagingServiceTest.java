/*
 * Delivers pushes to MyFirebaseMessagingService the way Firebase does and checks notification
 * 4255. A chat push of type OPERATOR_MESSAGE shows the sender and text, with a content intent to
 * WebimChatActivity and an inline reply action handled by NotificationBroadcastReceiver. Nothing
 * is shown while the chat is on screen, and the del event cancels the notification. Any other push
 * opens StartActivity and sets off a reload of the messages.
 */
package ru.sylalio.library.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.receiver.NotificationBroadcastReceiver;
import ru.sylalio.library.view.activity.StartActivity;
import ru.sylalio.library.view.activity.chat.WebimChatActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Pushes reaching the app: chat pushes with an inline reply, their withdrawal, and the shop's own pushes. */
@RunWith(EaptekaTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A push as Firebase delivers it: an intent to the messaging service whose extras are the message. */
    public static void push(AppHost host, String... keysAndValues) {
        // Each key-value pair becomes a string extra of the intent, and an odd count throws. The
        // service is started on the application and the host settled, so the notification exists
        // when this returns.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        RuntimeEnvironment.getApplication().startService(intent);
        host.settle();
    }

    static void operatorMessage(AppHost host, String event) {
        // params holds the sender's name and the text as a JSON array; the notification joins them
        // as "name: text".
        push(host, "type", "OPERATOR_MESSAGE", "event", event, "params", "[\"Мария\",\"Ваш заказ собран\"]", "message", "");
    }

    private Notification shown() {
        return shadowOf(notifications).getNotification(4255);
    }

    @Test
    public void aChatPushShowsAReplyableNotificationUnlessTheChatIsOnScreenAndDelCancelsIt() {
        host.start(new Intent(app, WebimChatActivity.class));
        // With the chat in front no notification appears; back leaves the chat so the next push is
        // shown.
        operatorMessage(host, "add");
        assertNull(shown());
        host.back();

        operatorMessage(host, "add");
        Notification notification = shown();
        assertEquals("Мария: Ваш заказ собран", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(WebimChatActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // This result key has to match the one NotificationBroadcastReceiverTest fills the typed
        // reply under.
        assertEquals("key_text_reply", notification.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(NotificationBroadcastReceiver.class.getName(),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

        operatorMessage(host, "del");
        assertNull(shown());
    }

    @Test
    public void anotherPushOpensTheStartAndReloadsTheMessages() {
        // A push carrying only a notification body and no type takes the shop-push path.
        push(host, "gcm.notification.body", "Скидка 15% на витамины");
        Notification notification = shown();
        assertEquals("Скидка 15% на витамины", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(StartActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The reload runs in the background, so the test waits until the default Realm holds the
        // 20 messages of the first page.
        host.waitFor(() -> Realm.getDefaultInstance().where(MessageRealm.class).count() == 20); // the first page
    }
}
