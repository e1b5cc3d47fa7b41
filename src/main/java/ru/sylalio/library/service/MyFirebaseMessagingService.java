/*
 * Receives Firebase Cloud Messaging messages and turns them into one shared status-bar
 * notification. Data messages that carry all four Webim keys are parsed by the Webim SDK. An "add"
 * event builds text from a string resource template and shows it with an inline reply action,
 * unless the chat screen is active. A "del" event cancels the notification. A message with a
 * notification body is shown as a notification that opens StartActivity, triggers a message reload
 * from offset zero and sends an analytics event. Both paths can run for the same message, and
 * every notification uses one fixed ID, so each new one replaces the one already shown.
 */
package ru.sylalio.library.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.webimapp.android.sdk.Webim;
import com.webimapp.android.sdk.WebimPushNotification;

import java.util.Map;
import java.util.Set;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.receiver.NotificationBroadcastReceiver;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.StartActivity;
import ru.sylalio.library.view.activity.chat.WebimChatActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * One ID for every notification posted here, so the latest notification replaces the previous
   * one and "del" cancels whatever is shown; it is also put on the reply intent.
   */
  private static final int NOTIFICATION_ID = 4255;
  private static final String CHANNEL_ID = "Medical";
  /**
   * The extras keys and the action below are placed on the reply broadcast intent built in
   * getChatReplyAction.
   */
  public static final String KEY_TEXT_REPLY = "key_text_reply";
  public static final String KEY_CHANNEL_ID = "key_channel_id";
  public static final String KEY_NOTIFICATION_ID = "key_notification_id";
  public static final String REPLY_ACTION = "reply_action";
  /**
   * Fixed request code for the reply broadcast; together with FLAG_UPDATE_CURRENT, every chat
   * notification reuses and updates the same PendingIntent.
   */
  public static final int KEY_REQUEST_CODE = 100;
  private static final int ZERO_OFFSET = 0;

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Context context = getApplicationContext();
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Without a manager nothing can be posted, so the whole message is dropped, including the
    // message reload and the analytics event.
    if (notificationManager == null) return;

    if (message.getData().size() > ZERO_OFFSET && isWebimPush(message)) {
      processWebimPush(context, notificationManager, message);
    }

    // This check does not depend on the Webim branch, so a message with both Webim data and a
    // notification body produces two notifications, and the second replaces the first.
    if (message.getNotification() != null
        && message.getNotification().getBody() != null) {
      String text = message.getNotification().getBody();
      generateNotification(context, notificationManager, text, StartActivity.class, null);
      MessagesInteractorImpl.getInstance().getMessagesWithOffset(ZERO_OFFSET, null);
      EventsImpl.getInstance().send(EventCategory.PUSH, "received", text);
    }
  }

  /**
   * Extra keys are allowed; a push counts as Webim only when "params", "type", "event" and
   * "message" are all present.
   */
  private boolean isWebimPush(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    if (data == null || remoteMessage.getData().size() <= ZERO_OFFSET) return false;
    Set<String> keys = remoteMessage.getData().keySet();

    return keys.contains("params") && keys.contains("type")
        && keys.contains("event") && keys.contains("message");
  }

  private void generateNotification(
          @NonNull final Context context,
          @NonNull final NotificationManager notificationManager,
          @NonNull final String text,
          @NonNull final Class<? extends Activity> intentActivity,
          @Nullable final NotificationCompat.Action action) {

    // Notification channels exist only from Android O (API 26). Creating the channel on each call
    // is harmless because an existing channel with the same ID is kept as it is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String name = CHANNEL_ID;
      NotificationChannel mChannel = new NotificationChannel(
              CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
      notificationManager.createNotificationChannel(mChannel);
    }

    Intent intent = new Intent(context, intentActivity);
    // NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TOP reuses
    // an instance already on the back stack instead of stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(
            context, ZERO_OFFSET, intent, PendingIntent.FLAG_UPDATE_CURRENT);


    // The priority and defaults take effect below Android O, where the channel importance does not
    // apply. BigTextStyle shows the full text when the notification is expanded.
    NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cross))
            .setSmallIcon(R.drawable.ic_cross_white)
            .setTicker(context.getString(R.string.app_name))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setColor(ContextCompat.getColor(context, R.color.eapteka_brand_color));

    // Only chat pushes pass an action, and even then it is null below Android N.
    if (action != null) {
      builder.addAction(action);
    }
    Notification notification = builder.build();
    notificationManager.notify(NOTIFICATION_ID, notification);
  }

  private void processWebimPush(
          @NonNull final Context context,
          @NonNull final NotificationManager notificationManager,
          RemoteMessage remoteMessage) {
    // The SDK gets the data map as Map.toString() text, in the form "{key=value, ...}". A null
    // result ends handling before the analytics event is sent.
    WebimPushNotification notification = Webim.parseFcmPushNotification(remoteMessage.getData().toString());
    if (notification == null) {
      return;
    }
    EventsImpl.getInstance().send(EventCategory.CHAT, "push_received");
    String event = notification.getEvent();
    // Events other than "add" and "del" are ignored.
    switch (event) {
      case "add":
        String messageFromPush = getMessageFromPush(context, notification);
        // The notification is suppressed while WebimChatActivity.isActive() is true, and also when
        // no text could be built.
        if (messageFromPush != null && !WebimChatActivity.isActive()) {
          generateNotification(context, notificationManager, messageFromPush, WebimChatActivity.class, getChatReplyAction(context));
        }
        break;
      case "del":
        // This removes whichever notification currently holds the shared ID, even one that came
        // from a non-chat push.
        notificationManager.cancel(NOTIFICATION_ID);
        break;
    }
  }

  @Nullable
  private String getMessageFromPush(@NonNull Context context, @NonNull WebimPushNotification notification) {
    // Any exception is turned into null, so a malformed push shows nothing. For example, a
    // template with two %s and a single param throws MissingFormatArgumentException.
    try {
      String template = "";
      // Only these four push types produce text; every other type returns null.
      switch (notification.getType()) {
        case CONTACT_INFORMATION_REQUEST:
          template = context.getResources().getString(R.string.push_contact_information);
          break;
        case OPERATOR_ACCEPTED:
          template = context.getResources().getString(R.string.push_operator_accepted);
          break;
        case OPERATOR_FILE:
          template = context.getResources().getString(R.string.push_operator_file);
          break;
        case OPERATOR_MESSAGE:
          template = context.getResources().getString(R.string.push_operator_message);
          break;
        default:
          return null;
      }
      // The params fill the template's format specifiers in order; params beyond the last
      // specifier are ignored.
      return String.format(template, notification.getParams().toArray());
    } catch (Exception exception) {
      return null;
    }
  }


  private NotificationCompat.Action getChatReplyAction(Context context) {
    // Inline replies need Android N (API 24), so earlier versions get no action.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;

    String replyLabel = getResources().getString(R.string.reply_label);
    RemoteInput remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY).setLabel(replyLabel).build();
    Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
    replyIntent.setAction(REPLY_ACTION);
    replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID);
    replyIntent.putExtra(KEY_CHANNEL_ID, CHANNEL_ID);
    PendingIntent replyPendingIntent =
            PendingIntent.getBroadcast(getApplicationContext(),
                    KEY_REQUEST_CODE,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

    // setAllowGeneratedReplies lets the system offer suggested replies alongside the free-text
    // RemoteInput.
    return new NotificationCompat.Action.Builder(R.drawable.ic_chat_send, getString(R.string.reply_label),
            replyPendingIntent)
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .build();
  }
}
