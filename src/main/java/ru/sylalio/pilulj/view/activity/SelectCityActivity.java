/*
 * Lets the user pick one of five cities on a full-screen screen, then loads that region's data and
 * opens the catalog. onClick marks the tapped city and records its server region id; the continue
 * view passes that id to loadCityData. loadCityData goes straight to the catalog when the stored
 * region code already matches; otherwise it requests the handbook, replaces the region-dependent
 * local data on success, and offers retry or cancel on failure. The loadingRegion flag, shared by
 * the click path and the response callbacks, stops a second request from starting while one is
 * running.
 */
package ru.sylalio.pilulj.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.base.BaseActivity;
import ru.sylalio.pilulj.R;

public class SelectCityActivity extends BaseActivity {
    private View moscowTextView;
    private View spbTextView;
    private View tverTextView;
    private View tulaTextView;
    private View vladimirTextView;
    private View continueTextView;

    /**
     * Region id of the last tapped city; it stays 0 until a city is tapped.
     */
    private int selectedRegionId;
    /**
     * True from the moment a handbook request is sent until onResponse or onFailure runs.
     */
    private boolean loadingRegion;

    View progress;
    Client client;
    Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_city);

        progress = findViewById(R.id.progress);

        moscowTextView = findViewById(R.id.intro_choose_town_moscow);
        spbTextView = findViewById(R.id.intro_choose_town_spb);
        tverTextView = findViewById(R.id.intro_choose_town_tver);
        tulaTextView = findViewById(R.id.intro_choose_town_tula);
        vladimirTextView = findViewById(R.id.intro_choose_town_vladimir);
        continueTextView = findViewById(R.id.intro_choose_town_continue_action);

        // Both helpers are obtained once here and are used later by the server callbacks, which
        // may run after several clicks.
        client = RealmClientFactory.getRealmClient();
        preferences = PreferencesFactory.getDefaultPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsImpl.getInstance().trackScreen("SelectCityActivity");
    }

    /**
     * All five city views are deselected first, so only the tapped city ends up selected. Tapping
     * continue also deselects them, and any tap enables the continue view.
     */
    public void onClick(View view) {
        moscowTextView.setSelected(false);
        spbTextView.setSelected(false);
        tverTextView.setSelected(false);
        tulaTextView.setSelected(false);
        vladimirTextView.setSelected(false);
        continueTextView.setEnabled(true);

        // коды регионов на сервере
        switch (view.getId()) {
            case R.id.intro_choose_town_vladimir:
                selectedRegionId = 373;
                vladimirTextView.setSelected(true);
                break;
            case R.id.intro_choose_town_spb:
                selectedRegionId = 618;
                spbTextView.setSelected(true);
                break;
            case R.id.intro_choose_town_moscow:
                selectedRegionId = 672;
                moscowTextView.setSelected(true);
                break;
            case R.id.intro_choose_town_tula:
                selectedRegionId = 26685;
                tulaTextView.setSelected(true);
                break;
            case R.id.intro_choose_town_tver:
                selectedRegionId = 1084;
                tverTextView.setSelected(true);
                break;
            case R.id.intro_choose_town_continue_action:
                // Sends whatever the last city tap stored.
                loadCityData(selectedRegionId);
                break;
        }
    }

    /**
     * Returns early while a request is in flight, so repeated continue taps send only one request.
     */
    final void loadCityData(final int regionId) {
        if (loadingRegion) {
            return;
        }
        // The old code is saved before it is overwritten so onFailure can put it back.
        final int regionCode = this.preferences.getRegionCode();
        // Example: the stored code is 672 and Moscow is tapped (672), so no request is made and
        // the else branch opens the catalog at once.
        if (this.preferences.getRegionCode() != regionId) {
            progress.setVisibility(View.VISIBLE);
            loadingRegion = true;
            // The new region is stored before the request is sent. onFailure restores the old
            // value.
            this.preferences.setRegionCode(regionId);
            ServerAPIFactory.getDefaultServerAPIClient().getHandbook(true, false, new OnServerResponseListener() {
                @Override
                public void onResponse(String json) {
                    // Old region data is cleared before the new handbook is written. If this order
                    // were reversed, the clear would wipe part of the freshly stored data.
                    loadingRegion = false;
                    clearRegionData();
                    client.putHandbookFromJson(json);
                    String cartToken = ParsingUtils.parseCartToken(json);
                    // The cart token from the response is saved after clearRegionData has already
                    // cleared the old cart.
                    preferences.setCartToken(cartToken);
                    client.updateBadges();

                    progress.setVisibility(View.GONE);
                    startCatalogActivityAndFinish();
                }

                @Override
                public void onFailure(String message) {
                    // The flag is reset before the retry button can call loadCityData again,
                    // otherwise the retry would return immediately.
                    loadingRegion = false;
                    preferences.setRegionCode(regionCode);
                    if (!isFinishing()) {
                        progress.setVisibility(View.GONE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(SelectCityActivity.this);
                        builder.setMessage("Загрузка данных для нового региона не удалась!");
                        // Because the old code was restored above, the retry compares unequal
                        // again and sends a fresh request for the same region.
                        builder.setPositiveButton("Попробовать снова", (dialog, which) -> loadCityData(regionId));
                        builder.setNegativeButton("Отмена", (dialog, which) -> finish());
                        builder.show();
                    } else {
                        // Here the region code equals the old value again, so this call skips the
                        // request and opens the catalog with the data already stored.
                        loadCityData(regionCode);
                    }
                }
            });

        } else {
            startCatalogActivityAndFinish();
        }
    }

    /**
     * Drops data tied to the previous region: the cart with LOCAL_AND_SERVER_CART, the product and
     * category timestamps, cities, streets and banners, delivery data, promos, and the pickup id
     * (reset to 0).
     */
    final void clearRegionData() {
        // удаляем корзину
        cartInteractor.clearCart(CartInteractorImpl.Clear.LOCAL_AND_SERVER_CART);
        client.resetProductsAndCategoriesTimestamp();
        // удаляем все города, улицы, баннеры
        client.clearCitiesAndStreetsAndBanners();
        // удаляем все настройки доставки
        SessionPreferences instance = SessionPreferences.getInstance();
        instance.clearDeliveryData(true);
        instance.promo.clear();
        preferences.setPickupId(0);
    }

    /**
     * Calling finish after startActivity removes this screen from the back stack, so Back from the
     * catalog does not return to city selection.
     */
    final void startCatalogActivityAndFinish() {
        startActivity(new Intent(this, CatalogActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        finish();
    }
}
