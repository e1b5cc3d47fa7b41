/*
 * Shows the user's profile: region, login or logout state, name, and the latest order. fillView
 * and getOrdersHistory run on every resume. When the launch intent carries "extra_logged", the
 * cart is also synced with the server, and a dialog offers a merge if the two carts differ. The
 * latest order gets a chat time limit taken from Firebase Remote Config. Logging out clears the
 * stored user, cookies, history, favorites, local cart, messages, promo data and addresses, then
 * restarts the screen.
 */
package ru.sylalio.library.view.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.realm.RealmResults;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.address.AddressInteractor;
import ru.sylalio.library.interactor.address.AddressInteractorImpl;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.interactor.cart.OnCartSyncListener;
import ru.sylalio.library.interactor.favorites.FavoritesInteractorImpl;
import ru.sylalio.library.interactor.history.HistoryInteractor;
import ru.sylalio.library.interactor.history.OrdersHistoryInteractor;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.From;
import ru.sylalio.library.model.enums.MergeType;
import ru.sylalio.library.model.enums.Show;
import ru.sylalio.library.model.native_classes.Region;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.api.okhttp.Cookies;
import ru.sylalio.library.provider.preferences.AuthClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.NavigationUtils;
import ru.sylalio.library.view.activity.auth.AuthorizationActivity;
import ru.sylalio.library.view.activity.auth.UpdateProfileActivity;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.OrderHistoryListAdapter;

/**
 * Экран профиля
 */
public class ProfileActivity extends BaseNavigationDrawerActivity {

    private ServerAPI serverAPI;
    private AuthClient authClient;
    private HistoryInteractor historyInteractor;

    private TextView nameButton, loginLogoutButton;
    private TextView currentCityButton, bottomText, upText;
    private ListView ordersListView;
    private View ordersBlock, progress;
    /**
     * Makes sure the automatic login prompt is posted at most once per instance, even though
     * fillView runs on every resume.
     */
    boolean isFirstTimeShows = true;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authClient = AuthPreferencesClient.getInstance();
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        historyInteractor = OrdersHistoryInteractor.getInstance();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the profile item in the drawer on each return.
        navigationView.getMenu().findItem(R.id.nav_main_or_piluli_profile).setChecked(true);
        fillView();
        getOrdersHistory();
        // The launch intent never changes, so while it holds this extra the cart is synced on
        // every resume.
        if (getIntent().hasExtra("extra_logged")) {
            syncCart();
        }
        eventSender.trackScreen("ProfileActivity");
    }

    private void initView() {
        RelativeLayout frame = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_main_profile, frame, true);

        nameButton = (TextView) findViewById(R.id.name);
        currentCityButton = (TextView) findViewById(R.id.select_city);
        ordersBlock = findViewById(R.id.orders_block);
        loginLogoutButton = (TextView) findViewById(R.id.login_logout_button);
        ordersListView = (ListView) findViewById(R.id.orders_list);
        bottomText = (TextView) findViewById(R.id.bottom_text);
        upText = (TextView) findViewById(R.id.up_text);
        progress = findViewById(R.id.activity_indicator);
    }

    private void fillView() {
        // The spinner and upper text stay on until the history callback hides them, and the orders
        // block appears only if showLastHistoryItem runs.
        progress.setVisibility(View.VISIBLE);
        upText.setVisibility(View.VISIBLE);
        ordersBlock.setVisibility(View.GONE);

        Region[] customRegions = Constants.getRegions();
        int currRegCode = PreferencesFactory.getDefaultPreferences(this).getRegionCode();

        // текущий город
        for (int i = 0; i < customRegions.length; i++) {
            if (customRegions[i].getRegionId() == currRegCode) {
                currentCityButton.setText(customRegions[i].getRegion());
                break;
            }
        }

        String title;
        if (authClient.isUserAuthorized()) {
            title = "Выйти";
            loginLogoutButton.setText(title);
            nameButton.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.INVISIBLE);

            // An authorized state with no stored user stops here, leaving the name text and the
            // pickup id unchanged.
            if (authClient.getUser() == null) {
                return;
            }
            preferences.setPickupId(0);
            String name = authClient.getUser().getName();
            String phone = authClient.getUser().getPhone();
            // The name is preferred and the formatted phone is the fallback; if both are empty,
            // nothing is set.
            if (name != null && name.length() > 0) {
                nameButton.setText(name);
            } else if (phone != null && phone.length() > 0) {
                nameButton.setText(LangUtils.formatPhoneNumber(phone));
            }
        } else {
            title = "Войти";
            loginLogoutButton.setText(title);
            nameButton.setVisibility(View.GONE);
            bottomText.setVisibility(View.VISIBLE);

            // On the first unauthorized display, and only when isEaptekaApp is set, the login
            // screen opens after a 1000 ms delay on the current thread's looper.
            if (isFirstTimeShows && !authClient.isUserAuthorized() && isEaptekaApp) {
                isFirstTimeShows = false;
                new Handler().postDelayed(this::startAuthorizationActivity, 1000);
            }
        }

    }

    private void getOrdersHistory() {
        // The spinner hides whatever the result. A null or empty result leaves the orders block
        // hidden.
        historyInteractor.getOrdersHistory(From.ALL_SOURCES, realmResults -> {
            if (realmResults != null && realmResults.size() > 0) {
                showLastHistoryItem(realmResults);
            }
            progress.setVisibility(View.GONE);
            upText.setVisibility(View.GONE);
        });
    }

    private void syncCart() {
        // onSync refreshes the badge, onDesync shows the merge dialog whatever the action code,
        // and onFailure shows the message.
        OnCartSyncListener onSyncListener = new OnCartSyncListener() {
            @Override
            public void onSync() {
                updateMenuBadge();
            }

            @Override
            public void onDesync(int action) {
                showDialog();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
            }
        };
        cartInteractor.getAndSyncCart(onSyncListener);
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Корзина");
        builder.setMessage("Корзина в приложении отличается от корзины на сайте.");
        // The positive choice merges both carts, and the negative one keeps the server cart.
        builder.setPositiveButton("Объединить", (dialog, which) -> cartInteractor.mergeCarts(MergeType.MERGE));

        builder.setNegativeButton("Взять с сайта", (dialog, which) -> cartInteractor.mergeCarts(MergeType.USE_SERVER_CART));
        // The dialog is not shown while the activity is finishing, since it could not be attached.
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void showLastHistoryItem(@NonNull RealmResults<OrderHistoryRealm> realmResults) {
        ordersBlock.setVisibility(View.VISIBLE);
        Date limitDate;
        // With chat enabled, the limit is now minus issue_solver_duration days; for example, 7
        // puts it seven days back. Otherwise the limit is one millisecond before the epoch.
        if (isChatShouldBeShown()) {
            int chatTime = (int) FirebaseRemoteConfig.getInstance().getLong("issue_solver_duration");
            limitDate = new Date(new Date().getTime() - TimeUnit.DAYS.toMillis(chatTime));
        } else {
            limitDate = new Date(-1);
        }

        OrderHistoryListAdapter adapter = new OrderHistoryListAdapter(this, Show.ONE, this::startOrderRepeatActivity)
                .setOrders(realmResults, limitDate.getTime());
        ordersListView.setAdapter(adapter);
    }

    private boolean isChatShouldBeShown() {
        // Below API 21 chat is never shown. "all" allows everyone, while "employee" and "auth"
        // require a stored user with that flag. Any other value returns false.
        if (android.os.Build.VERSION.SDK_INT < 21) return false;
        String accessType = FirebaseRemoteConfig.getInstance().getString("access_issue_solver");
        if ("all".equals(accessType)) return true;
        if ("employee".equals(accessType)) {
            return AuthPreferencesClient.getInstance().getUser() != null && AuthPreferencesClient.getInstance().getUser().isEmployee();
        }
        if ("auth".equals(accessType)) {
            return AuthPreferencesClient.getInstance().getUser() != null && AuthPreferencesClient.getInstance().getUser().isAuth();
        }

        return false;
    }

    private void startOrderRepeatActivity(int orderId, boolean isChatVisible) {
        // Passes the order id and the chat flag to the repeat-order screen.
        Intent intent = new Intent(this, OrderRepeatActivity.class);
        intent.putExtra("order_details", orderId);
        intent.putExtra("is_chat_visible", isChatVisible);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }

    /*Событие нажатия на кнопку "Войти"/"Выйти" вверху экрана*/
    public void loginClick(View v) {
        // Авторизация
        if (!authClient.isUserAuthorized()) {
            // Not logged in: opens the login screen.
            startActivity(new Intent(this, AuthorizationActivity.class));
            overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
            eventSender.send(EventCategory.PROFILE, "login");
        } else {
            // Выйти. Очищаем все данные
            serverAPI.deauth();

            // Removes the stored user, so isUserAuthorized is expected to report false after the
            // restart below.
            authClient.setUser(null);

            Cookies.getInstance(this).clear();
            historyInteractor.clearOrdersHistory();
            FavoritesInteractorImpl.getInstance().clearLocalFavorites();
            cartInteractor.clearCart(CartInteractorImpl.Clear.LOCAL_CART);


            Preferences preferences = PreferencesFactory.getDefaultPreferences();
            // Resets the cart token and message counters so the next session starts empty.
            preferences.setCartToken("");

            MessagesInteractorImpl.getInstance().clearMessages();
            preferences.setMessagesCount(0);

            SessionPreferences.getInstance().serverMessagesCount = 0;
            SessionPreferences.getInstance().promo.clear();

            AddressInteractor addressInteractor = AddressInteractorImpl.getInstance();
            addressInteractor.clearSearchHistory();
            addressInteractor.clearAddresses();

            NavigationUtils.clearData(this);
            eventSender.send(EventCategory.PROFILE, "logout");
            // Перезагрузка экрана
            Intent intent = getIntent();
            // Restarts with the same intent to redraw in the logged-out state. Any "extra_logged"
            // extra is kept, and the zero transition hides the reload.
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /*Событие нажатия на текущий регион*/
    public void selectCityClick(View v) {
        Class<?> selectCityActivityClass = SelectCityActivity.class;
        // For this package name the screen class is loaded by name; if it is missing, the
        // library's SelectCityActivity is used.
        if ("ru.sylalio.pilulj".equals(getApplicationInfo().packageName)) {
            try {
                selectCityActivityClass = Class.forName("ru.sylalio.pilulj.view.activity.SelectCityActivity");
            } catch (ClassNotFoundException ignored) {
            }

        }
        startActivity(new Intent(this, selectCityActivityClass));
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }

    /*Событие нажатия на ник пользователя*/
    public void nameClick(View v) {
        startActivity(new Intent(ProfileActivity.this, UpdateProfileActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        eventSender.send(EventCategory.PROFILE, "edit");
    }

    /*Событие нажатия на кнопку просмотра всех заказов*/
    public void allOrdersClick(View v) {
        startActivity(new Intent(ProfileActivity.this, OrderHistoryListActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        eventSender.send(EventCategory.PROFILE, "order_history");
    }

    private void startAuthorizationActivity() {
        startActivity(new Intent(this, AuthorizationActivity.class));
        // Uses the slower animations, unlike the manual navigations above.
        overridePendingTransition(R.anim.slide_in_slow, R.anim.slide_out_slow);
    }
}
