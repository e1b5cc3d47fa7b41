/*
 * Hosts the Webim chat. onCreate builds a Webim session whose visitor fields come from the
 * logged-in user, attaches the session to a WebimChatFragment and adds that fragment to the
 * container. Before the fragment is added, setPrefixMessage may give it prefix text built from the
 * order id, status and category in the intent. It also records the order in default
 * SharedPreferences, which ChatReasonChooserActivity reads back for the last chat order id. Fatal
 * session errors arrive through onError and replace the chat fragment with an ErrorFragment, and a
 * static flag records whether the screen sits between onResume and onPause.
 */
package ru.sylalio.library.view.activity.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.webimapp.android.sdk.FatalErrorHandler;
import com.webimapp.android.sdk.Webim;
import com.webimapp.android.sdk.WebimError;
import com.webimapp.android.sdk.WebimSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.model.native_classes.chat.UserDetails;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.fragment.ErrorFragment;
import ru.sylalio.library.view.fragment.WebimChatFragment;

public class WebimChatActivity extends BaseNavigationDrawerActivity implements FatalErrorHandler {

    /**
     * Static, so it is shared by every instance: set in onResume, cleared in onPause and read
     * through isActive.
     */
    private static boolean active;

    public static final String ACCOUNT_NAME = "YOUR_WEBIM_ACCOUNT_NAME";
    public static final String DEFAULT_LOCATION = "mobile";
    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_ORDER_STATUS = "order_status";
    public static final String EXTRA_ORDER_DELIVERY_TYPE = "order_delivery_type";
    public static final String EXTRA_CHAT_CATEGORY = "chat_category";
    /**
     * Preference key for the comma-separated list of order ids that have been opened in chat.
     */
    public static final String ORDER_IDS_USED_IN_CHAT = "order_ids_used_in_chat";

    /**
     * Same value as the "0" default used when LAST_CHAT_ORDER_ID is read.
     */
    public static final String DEFAULT_CHAT_ORDER_ID = "0";
    /**
     * Preference key for the order id of the latest prefixed chat; ChatReasonChooserActivity
     * compares against it to decide whether to show its continue button.
     */
    public static final String LAST_CHAT_ORDER_ID = "last_chat_order_id";

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        RelativeLayout content = findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_webim_chat, content, true);

        // prefilled user details
        String rawUserDetails = "";

        // session title
        String title = "Android Client";

        // Without a stored user, the session gets empty visitor fields and the generic title.
        User user = AuthPreferencesClient.getInstance().getUser();
        if (user != null) {
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            String key = firebaseRemoteConfig.getString("chat_key");
            String systeminfo = ((PharmaApp) getApplication()).getShortSystemInfo();
            // Visitor details combine the user, the app's short system info and the chat_key value
            // from Remote Config, and are serialized to JSON for setVisitorFieldsJson.
            UserDetails userDetails = new UserDetails(user, systeminfo, key);
            rawUserDetails = new Gson().toJson(userDetails);

            // Title format is name, comma, phone.
            title = user.getName() + ", " + user.getPhone();
        }

        WebimChatFragment webimChatFragment = new WebimChatFragment();

        // creating session
        WebimSession session = Webim.newSessionBuilder()
                .setContext(this)
                .setErrorHandler(this)
                .setAccountName(ACCOUNT_NAME)
                .setLocation(DEFAULT_LOCATION)
                .setPushSystem(Webim.PushSystem.FCM)
                .setPushToken(FirebaseInstanceId.getInstance().getToken())
                .setVisitorFieldsJson(rawUserDetails)
                .setTitle(title)
                .build();

        // The session is attached to the fragment before the transaction adds it.
        webimChatFragment.setWebimSession(session);
        // set prefix message for the order passed in the intent
        setPrefixMessage(webimChatFragment);
        // setPrefixMessage has already run, so any arguments are set before the fragment is
        // attached, which Android requires for setArguments.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.webimChatContainer, webimChatFragment)
                .commit();
        EventsAbstract eventsClient = EventsImpl.getInstance();
        eventsClient.send(EventCategory.CHAT, "open");
        eventsClient.trackScreen("ChatActivity");
    }

    /**
     * Does nothing without order id and status extras; a missing category extra counts as no
     * category.
     */
    private void setPrefixMessage(Fragment fragment) {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_ORDER_ID) && intent.hasExtra(EXTRA_ORDER_STATUS)) {
            String orderId = intent.getStringExtra(EXTRA_ORDER_ID);
            String orderStatus = intent.getStringExtra(EXTRA_ORDER_STATUS);
            String chatCategory = ChatReasonChooserActivity.NO_CHAT_CATEGORY;
            if (intent.hasExtra(EXTRA_CHAT_CATEGORY))
                chatCategory = intent.getStringExtra(EXTRA_CHAT_CATEGORY);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            String lastChatOrderId = sp.getString(LAST_CHAT_ORDER_ID, "0");
            // The EXTRA_CHAT_CATEGORY string is reused as the preference key for the last
            // category.
            String lastChatCategory = sp.getString(EXTRA_CHAT_CATEGORY, "");
            // && binds tighter than ||, so a prefix is built for a different order, or for the
            // same order with a new non-empty category. For example, after order 42 with category
            // A, reopening 42 with no category adds no prefix, while 42 with category B does.
            if (!lastChatOrderId.equals(orderId) || !lastChatCategory.equals(chatCategory) && !chatCategory.isEmpty()) {
                // Both values are stored before the prefix is built, so the next visit compares
                // against this order and category.
                sp.edit().putString(LAST_CHAT_ORDER_ID, orderId).apply();
                sp.edit().putString(EXTRA_CHAT_CATEGORY, chatCategory).apply();

                // The prefix holds the order line, the status line and a blank line; the reason
                // block is appended only for a non-empty category.
                String prefixMessage = "Заказ: " + orderId + "\nСтатус: " + orderStatus + "\n\n";
                if (!TextUtils.isEmpty(chatCategory)) {
                    prefixMessage += "Причина обращения:\n" + chatCategory + "\n\n";
                }
                Bundle bundle = new Bundle();
                bundle.putString("prefix_message", prefixMessage);

                fragment.setArguments(bundle);
            }

            // save order id to order used in chat
            addOrderIdToUsedInChat(sp, orderId);
        }
    }

    /**
     * Reads the comma-joined ids, appends orderId if it is absent and writes the list back. For
     * example, stored "10,11" becomes "10,11,12" for order 12 and stays unchanged for order 11. An
     * empty stored value gives an empty list instead of the single empty string that split would
     * return.
     */
    private void addOrderIdToUsedInChat(SharedPreferences sp, String orderId) {
        List<String> orderIds = new ArrayList<>();
        String orderIdsString = sp.getString(ORDER_IDS_USED_IN_CHAT, "");
        if (!orderIdsString.isEmpty()) {
            // get saved ids
            orderIds = new ArrayList<>(Arrays.asList(orderIdsString.split(",")));
        }
        if (!orderIds.contains(orderId)) {
            // save order id
            orderIds.add(orderId);

            // join order ids and save it to shared preferences
            orderIdsString = TextUtils.join(",", orderIds);
            sp.edit().putString(ORDER_IDS_USED_IN_CHAT, orderIdsString).apply();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onError(@NonNull WebimError<FatalErrorHandler.FatalErrorType> error) {
        // Two fatal types get dedicated messages; any other type is logged to Crashlytics as a
        // Throwable and shown together with the raw error string.
        switch (error.getErrorType()) {
            case ACCOUNT_BLOCKED:
                showError(R.string.error_account_blocked_header, R.string.error_account_blocked_desc);
                break;
            case VISITOR_BANNED:
                showError(R.string.error_user_banned_header, R.string.error_user_banned_desc);
                break;
            default:
                // log unhandled behavior
                Throwable unknownException = new Throwable("Handled unknown webim error: " + error.getErrorString());
                Crashlytics.logException(unknownException);
                showError(R.string.error_unknown_header, R.string.error_unknown_desc, error.getErrorString());
                break;
        }
    }

    /**
     * @param errorHeader string res id
     * @param errorDesc   string res id
     * @param errorData   pass some runtime-specific error data e.g. API errors
     */
    private void showError(int errorHeader, int errorDesc, String... errorData) {
        // replace removes the chat fragment from the container and shows the error in its place.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.webimChatContainer, ErrorFragment.newInstance(errorHeader, errorDesc, errorData))
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    /**
     * return chat activity visibility
     */
    public static boolean isActive() {
        // Reflects the last lifecycle callback of any instance: true only between onResume and
        // onPause.
        return active;
    }

}
