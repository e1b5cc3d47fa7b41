/*
 * Lets the user pick a region by swiping through a pager of cities, then loads that region's
 * handbook from the server before opening MainActivity. onCreate places the pager on the region
 * stored in preferences, and a confirm tap calls loadCityData, which writes the new region code
 * before the request and restores the previous one on failure. On success the cart, delivery,
 * promo and pickup data of the old region are cleared before the new handbook is stored. A try
 * counter shared across calls allows one silent retry before a dialog offers another attempt or
 * closes the screen.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.cart.CartInteractor;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.native_classes.Region;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseActivity;
import ru.sylalio.library.view.adapter.CitiesPagerAdapter;

public class SelectCityActivity extends BaseActivity {
    /**
     * Sentinel for loadCityData meaning "use the region at the pager's current position" instead
     * of an explicit id.
     */
    public static final int GET_REGION_FROM_SELECTED_POSITION = -1;

    private CartInteractor cartInteractor;

    private TextView cityName;
    private ViewPager pager;
    View progress;
    Client client;
    Preferences preferences;
    /**
     * Region list from Constants; pager position i shows regions[i], so positions and array
     * indexes must stay aligned.
     */
    private Region[] regions;

    /**
     * Counts every loadCityData call for the life of the activity and is never reset; onFailure
     * compares it with 2 to choose between a silent retry and the dialog.
     */
    int loadTrysCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_city);

        client = RealmClientFactory.getRealmClient();
        preferences = PreferencesFactory.getDefaultPreferences(this);
        cartInteractor = CartInteractorImpl.getInstance();

        regions = Constants.getRegions();



        cityName = (TextView) findViewById(R.id.city);
        pager = (ViewPager) findViewById(R.id.cities_pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the caption in step with the swiped page, using the position as an index
                // into the region array.
                cityName.setText(Constants.getRegions()[position].getRegion());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        CitiesPagerAdapter adapter = new CitiesPagerAdapter();
        pager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive instead of the pager's default of
        // one.
        pager.setOffscreenPageLimit(2);

        PageIndicator circlePageIndicator = (PageIndicator) findViewById(R.id.indicator);
        circlePageIndicator.setViewPager(pager);

        progress = findViewById(R.id.progress);

        // A code of 0 means no region is saved, and the loop then leaves position 0, as it does
        // when the saved id matches no region; a saved id equal to regions[3]'s id gives position
        // 3.
        int regionCode = preferences.getRegionCode();
        int regionPosition = 0;
        if (regionCode != 0) {
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].getRegionId() == regionCode) {
                    regionPosition = i;
                    break;
                }
            }
        }

        pager.setCurrentItem(regionPosition);
        // Set directly because moving to the page already shown (position 0) reports no page
        // change to the listener above.
        cityName.setText(regions[regionPosition].getRegion());

    }

    /**
     * Both the success path and the unchanged-region path end here, and finish removes this screen
     * from the back stack.
     */
    final void startMainActivityAndFinish() {
        Intent intent = new Intent(SelectCityActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        finish();
    }

    public void selectCityClick(View v) {
        // While a region loads, a second tap would open the main screen before its data arrives.
        if (progress.getVisibility() == View.VISIBLE) return;
        loadCityData(GET_REGION_FROM_SELECTED_POSITION);
    }

    /**
     * Runs only after the new handbook has arrived, so a failed load leaves the old region's cart,
     * timestamps, delivery data, promo and pickup point untouched.
     */
    final void clearDataForNewRegion() {
        cartInteractor.clearCart(CartInteractorImpl.Clear.LOCAL_AND_SERVER_CART);
        client.resetProductsAndCategoriesTimestamp();
        SessionPreferences sessionPreferences = SessionPreferences.getInstance();
        sessionPreferences.clearDeliveryData(true);
        sessionPreferences.promo.clear();
        preferences.setPickupId(0);
    }

    final void loadCityData(int paramRegionId) {
        // Captured before the code is overwritten below so every failure branch can put it back.
        final int rollbackRegionId = preferences.getRegionCode();
        loadTrysCount++;
        int regionPosition = pager.getCurrentItem();
        // selectCityClick passes -1, so with the pager on position 2 the id is
        // regions[2].getRegionId(); retries and the dialog pass an id directly.
        final int regionId = (paramRegionId != GET_REGION_FROM_SELECTED_POSITION) ? paramRegionId : regions[regionPosition].getRegionId();
        // Choosing the region that is already stored sends no request and goes straight to the
        // main screen.
        if (preferences.getRegionCode() != regionId) {
            progress.setVisibility(View.VISIBLE);
            preferences.setRegionCode(regionId);
            ServerAPIFactory.getDefaultServerAPIClient().getHandbook(true, false, new OnServerResponseListener() {
                @Override
                public void onResponse(String response) {
                    // Old-region data is cleared first, then the handbook, the cart token from the
                    // same response, badges and daily offers are stored before leaving.
                    clearDataForNewRegion();
                    client.putHandbookFromJson(response);
                    String cartToken = ParsingUtils.parseCartToken(response);
                    preferences.setCartToken(cartToken);
                    client.updateBadges();
                    ParsingUtils.parseAndCacheDailyOffers(response, client, preferences);
                    startMainActivityAndFinish();
                }

                @Override
                public void onFailure(String reason) {
                    // The first call makes the count 1, so its failure retries the same region and
                    // the count becomes 2; any later failure shows the dialog unless the screen is
                    // finishing.
                    if (loadTrysCount < 2 || SelectCityActivity.this.isFinishing()) {
                        // The old region goes back first, so the silent retry sends the request
                        // again, and a closing screen opens the main screen with the old region
                        preferences.setRegionCode(rollbackRegionId);
                        loadCityData(loadTrysCount < 2 ? regionId : rollbackRegionId);
                    } else {
                        // Hiding the progress view lets selectCityClick accept taps again.
                        progress.setVisibility(View.GONE);
                        preferences.setRegionCode(rollbackRegionId);
                        AlertDialog.Builder builder = new AlertDialog.Builder(SelectCityActivity.this);
                        builder.setMessage("Загрузка данных для нового региона не удалась!");
                        builder.setPositiveButton("Попробовать снова", (dialog, which) -> {
                            // The stored code was rolled back above, so the region check differs
                            // again and the request is sent anew.
                            loadCityData(regionId);
                        });
                        builder.setNegativeButton("Отмена", (dialog, which) -> {
                            SelectCityActivity.this.finish();
                        });
                        builder.show();
                    }
                }
            });
        } else {
            startMainActivityAndFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsImpl.getInstance().trackScreen("SelectCityActivity");
    }
}
