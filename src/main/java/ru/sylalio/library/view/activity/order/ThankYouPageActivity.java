/*
 * Finishes the order flow once an order is placed. It reads the order id from the "extra_order"
 * extra and shows a confirmation built from the saved contact details. It also clears the cart
 * locally and on the server, adds the order to history, clears session delivery data and starts
 * LoadMessagesService. An id of 0 counts as no id, so no order number or history entry is
 * produced. Back and the home button both leave through openMainOrCatalogActivity instead of
 * returning to the order screens.
 */
package ru.sylalio.library.view.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.interactor.history.OrdersHistoryInteractor;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.service.LoadMessagesService;
import ru.sylalio.library.utils.AppRater;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.MainActivity;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class ThankYouPageActivity extends BaseNavigationDrawerActivity {

    /**
     * Stays 0 when the intent has no "extra_order"; the order number and the history record are
     * then skipped.
     */
    private int orderId;

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("extra_order")) {
            orderId = intent.getIntExtra("extra_order", 0);
        }

        // The view is filled before the cart and session delivery data are cleared. The contact
        // details it shows come from Preferences, not from SessionPreferences.
        initAndFillView();
        cartInteractor.clearCart(CartInteractorImpl.Clear.LOCAL_AND_SERVER_CART);
        recordOrderToHistory();

        SessionPreferences.getInstance().clearDeliveryData(true);

        startService(new Intent(ThankYouPageActivity.this, LoadMessagesService.class));

        if (isEaptekaApp) {
            AppRater.showRateDialog(ThankYouPageActivity.this, isEaptekaApp);
        }

        if (!isEaptekaApp) {
            toolbar.setBackgroundColor(ContextCompat.getColor(ThankYouPageActivity.this, R.color.colorAccent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsImpl.getInstance().trackScreen("ThankYouActivity");
    }

    private void initAndFillView() {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_thank_you_page, container, true);

        // These are the default Preferences; the region code further down comes from the inherited
        // preferences field instead.
        Preferences preferences = PreferencesFactory.getDefaultPreferences(this);
        String userName = preferences.getContactName();
        String userPhone = preferences.getContactPhone();

        TextView infoTextView = (TextView) findViewById(R.id.info);
        TextView orderIdTextView = (TextView) findViewById(R.id.order_id);

        // Eapteka builds greet the user by contact name. Other builds show the contact phone with
        // the region's support phone. Both fall back to the same text when the value is empty.
        if (isEaptekaApp) {
            TextView orderInfoTextView = (TextView) findViewById(R.id.order_info);
            orderInfoTextView.setText(getString(R.string.thank_you_page_screen_order_info, orderId));

            if (userName.length() > 0) {
                infoTextView.setText(getString(R.string.thank_you_page_screen_info, userName));
            } else {
                infoTextView.setText(R.string.thank_you_page_screen_info_without_name);
            }
        } else {
            if (userPhone.length() > 0) {
                String phoneSupport = Constants.getRegionByCode(this.preferences.getRegionCode()).getPhoneSupportDisplay();
                infoTextView.setText(getString(R.string.thank_you_page_screen_info_piluli, userPhone, phoneSupport));
            } else {
                infoTextView.setText(R.string.thank_you_page_screen_info_without_name);
            }

            // An id of 12345 shows as "#12345"; with 0 the view keeps its layout text.
            if (orderId != 0) {
                orderIdTextView.setText("#" + String.valueOf(orderId));
            }
        }
    }

    private void recordOrderToHistory() {
        if (orderId != 0) {
            OrdersHistoryInteractor.getInstance().addOrderToHistory(orderId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never simply returns to the previous order screen.
        openMainOrCatalogActivity();
    }

    /**
     * Same exit as Back.
     */
    public void goHomeCLick(View view) {
        openMainOrCatalogActivity();
    }

    private void openMainOrCatalogActivity() {
        Class target = isEaptekaApp ? MainActivity.class : CatalogActivity.class;
        Intent intent = new Intent(this, target);
        // With FLAG_ACTIVITY_CLEAR_TOP, if the target is already in the task, every activity above
        // it is removed, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
