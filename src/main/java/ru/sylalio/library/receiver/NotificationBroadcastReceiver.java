/*
 * Handles the inline reply action of a chat notification. It reads the typed text, opens a Webim
 * chat session and sends the text, then rewrites the notification to report the outcome before
 * removing it. onReceive stores the context, handler, notification id and channel id in fields
 * that the delayed callbacks, the session state listener and onError all read later. One Handler
 * drives the timing: the message goes out after 300 ms, a fallback update fires at 5000 ms, and
 * every notification update schedules cancellation and session teardown 900 ms later.
 */
package ru.sylalio.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.webimapp.android.sdk.FatalErrorHandler;
import com.webimapp.android.sdk.MessageStream;
import com.webimapp.android.sdk.Webim;
import com.webimapp.android.sdk.WebimError;
import com.webimapp.android.sdk.WebimSession;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.model.native_classes.chat.UserDetails;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.utils.analytics.EventsImpl;

/**
 * Implements FatalErrorHandler so that the session built in getWebimSession reports fatal errors
 * back into this receiver.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver implements FatalErrorHandler {
    private Context context;
    private Handler handler;
    private int notificationId;
    private WebimSession session;
    private String channelId;

    /**
     * For any action other than reply_action, it only sets the fields and does nothing else.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        handler = new Handler();
        // Defaults to 0 when the extra is absent, so updates then target notification id 0.
        notificationId = intent.getIntExtra("key_notification_id", 0);
        channelId = intent.getStringExtra("key_channel_id");

        if ("reply_action".equals(intent.getAction())) {
            // Null when the intent carries no RemoteInput results.
            final String replyMessage = getReplyMessage(intent);
            session = getWebimSession(context);
            // The listener's second argument is the new state. Reaching CHAT reports the message
            // as sent, any other new state reports it as not sent, and both paths tear the session
            // down.
            session.getStream()
                    .setVisitSessionStateListener((visitSessionState, visitSessionState1) ->
                            changeNotificationAndCloseWebimSession(visitSessionState1 == MessageStream.VisitSessionState.CHAT
                                    ? context.getString(R.string.notif_content_sent)
                                    : context.getString(R.string.notif_content_not_sent)));
            // Posted 300 ms after getWebimSession has already resumed the session and started a
            // chat, rather than sent right here.
            handler.postDelayed(() -> session.getStream().sendMessage(replyMessage), 300);
            // Fallback for when no state change arrives: at 5 s the notification shows empty text
            // and the session closes. If an earlier update's cleanup runs before the 5 s mark, its
            // removeCallbacksAndMessages clears this callback.
            handler.postDelayed(() -> changeNotificationAndCloseWebimSession(""), 5000);
            EventsImpl.getInstance().send(EventCategory.CHAT, "reply_from_notification");
        }
    }

    private String getReplyMessage(final Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return String.valueOf(remoteInput.getCharSequence("key_text_reply"));
        }
        return null;
    }

    @NonNull
    private WebimSession getWebimSession(final Context context) {
        // Without a stored user, the visitor fields stay empty and the title keeps this default.
        String visitorFields = "";
        String chatTitle = "Android Client";

        User user = AuthPreferencesClient.getInstance().getUser();

        if(user != null) {
            String chatKey = FirebaseRemoteConfig.getInstance().getString("chat_key");
            String shortSystemInfo = ((PharmaApp)context.getApplicationContext()).getShortSystemInfo();
            UserDetails userDetails = new UserDetails(user, shortSystemInfo, chatKey);
            visitorFields = new Gson().toJson(userDetails);
            // A user with name N and phone P gives the title "N, P".
            chatTitle = user.getName() + ", " + user.getPhone();
        }

        WebimSession session = Webim.newSessionBuilder() .setContext(context.getApplicationContext())
                .setErrorHandler(this)
                .setAccountName("YOUR_WEBIM_ACCOUNT_NAME")
                .setLocation("mobile")
                .setPushSystem(Webim.PushSystem.FCM)
                .setPushToken(FirebaseInstanceId.getInstance().getToken())
                .setVisitorFieldsJson(visitorFields)
                .setTitle(chatTitle)
                .build();
        session.resume();
        session.getStream().startChat();
        return session;
    }

    /**
     * Replaces the notification under the same id with text. After 900 ms it cancels that
     * notification, destroys the session if one exists, and drops every pending callback on the
     * handler.
     */
    private void changeNotificationAndCloseWebimSession(final String text) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder notificationUtils = new NotificationCompat.Builder(context, channelId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_cross))
                .setSmallIcon(R.drawable.ic_cross_white)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setColor(ContextCompat.getColor(context, R.color.eapteka_brand_color));
        notificationManager.notify(notificationId, notificationUtils.build());
        handler.postDelayed(() -> {
            notificationManager.cancel(notificationId);
            if (session != null) {
                session.destroy();
            }
            // Passing null removes all callbacks and messages, including the 300 ms send or the
            // 5000 ms fallback if they have not run yet.
            handler.removeCallbacksAndMessages(null);
        }, 900);
    }

    /**
     * Fatal Webim errors end the flow the same way as a normal result, with the error string as
     * the notification text.
     */
    @Override
    public void onError(@NonNull WebimError<FatalErrorHandler.FatalErrorType> webimError) {
        changeNotificationAndCloseWebimSession(webimError.getErrorString());
    }
}
