/*
 * Lets the user pick a self-delivery point from the points returned by client, shown in the tabs
 * of a ViewPager backed by SelfDeliveryPickerFragmentAdapter. onCreate loads the points, pickup
 * dates and confirmed point and builds the views. Unless the screen was opened from the menu,
 * onResume narrows the points to those that fit the cart (excluded ids, minimum price, recipe-only
 * items, weight), builds the adapter and wires the delayed search field. The filters add to
 * warningMessage and snackbarMaxLines, which onResume shows in one snackbar and then resets.
 * Search narrows the filtered list word by word and falls back to the points nearest a geocoded
 * address. The point chosen in the list is stored in SessionPreferences, and the route menu item
 * reads it from there.
 */
package ru.sylalio.library.view.activity.order;

import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.sylalio.library.R;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.native_classes.delivery.Overweight;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.NavigationUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.SelfDeliveryPickerFragmentAdapter;
import ru.sylalio.library.view.custom.SearchFieldWithInputDelay;

public class SelfDeliveryPickerActivity extends BaseNavigationDrawerActivity {

    /**
     * Number of points findNearestPoints keeps after sorting by distance from the geocoded
     * address.
     */
    public static final int NEAREST_POINTS_LIMIT = 5;

    private RelativeLayout container;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SessionPreferences sp;
    private SearchFieldWithInputDelay searchField;
    /**
     * Starts as the confirmed point from SessionPreferences; onResume reloads it and sets it to
     * null when the screen is opened from the menu.
     */
    private PointRealm selectedPoint;
    private SelfDeliveryPickerFragmentAdapter adapter;
    private Geocoder geocoder;
    private RealmResults<PointRealm> pointRealms;
    /**
     * Set when location permission is granted; onResume clears it and, if an adapter already
     * exists, only shows the current location.
     */
    private boolean isPermissionAlreadyGranted;
    private HashMap<String, Date> selfdeliveryDates;
    /**
     * Each filter run by onResume that removes points adds one line here and 2 to
     * snackbarMaxLines, so the snackbar has room for every line. Both are reset after the snackbar
     * is shown.
     */
    private String warningMessage = "";
    private int snackbarMaxLines;

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = SessionPreferences.getInstance();
        geocoder = new Geocoder(SelfDeliveryPickerActivity.this);
        selectedPoint = sp.confirmedSelfDeliveryPoint;
        pointRealms = client.getSelfdeliveryPoints();
        selfdeliveryDates = cartInteractor.getSelfDeliveryDates();

        container = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_self_delivery_picker, container, true);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // adapter is assigned in onResume before setAdapter attaches it to the pager.
                adapter.onNewTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        searchField = (SearchFieldWithInputDelay) findViewById(R.id.search_field_with_delay);

        // Builds other than the Eapteka app recolor the toolbar, tabs and indicator.
        if (!isEaptekaApp) {
            toolbar.setBackgroundColor(ContextCompat.getColor(SelfDeliveryPickerActivity.this, R.color.colorAccent));
            tabLayout.setBackgroundColor(ContextCompat.getColor(SelfDeliveryPickerActivity.this, R.color.colorAccent));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(SelfDeliveryPickerActivity.this, R.color.colorPrimary));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results for REQUEST_LOCATION_PERMISSION_CODE are handled, and only the first grant result is
        // checked. The flag is consumed by the next onResume, which then shows the current
        // location instead of rebuilding the list.
        if (requestCode == Constants.REQUEST_LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isPermissionAlreadyGranted = true;
            }
        }
    }

    private void filterPoints(RealmResults<PointRealm> pointRealms, String query) {
        // Drops every character that isn't a letter, digit, underscore, space or hyphen, then
        // lowercases and splits on runs of whitespace: "Metro, 12!" becomes ["metro", "12"].
        String[] words = query.replaceAll("[^\\p{L}\\p{N}_ -]", "").toLowerCase().trim().split("\\s+");

        RealmResults<PointRealm> filteredPoints = pointRealms;

        // Each word narrows the previous result, so every word must match, but a word may match
        // any of the five fields. The fields are lowercased copies because the words are
        // lowercased.
        for (String word : words) {
            filteredPoints = filteredPoints.where().contains("infoLowerCase", word).or()
                    .contains("addressLowerCase", word).or()
                    .contains("nameLowerCase", word).or()
                    .contains("time_scheduleLowerCase", word).or()
                    .contains("metro.metro_nameLowerCase", word)
                    .findAll();
        }

        // With no text match, the query is treated as an address. If geocoding fails or finds
        // nothing, the adapter keeps its current data.
        if (filteredPoints.size() > 0) {
            adapter.setData(filteredPoints, selfdeliveryDates, selectedPoint).notifyDataSetChanged();
        } else {
            RealmResults<PointRealm> results = findNearestPoints(pointRealms, query);

            if (results != null)
                adapter.setData(results, selfdeliveryDates, selectedPoint).notifyDataSetChanged();

        }
    }

    /**
     * Geocodes the query to at most one address and returns the NEAREST_POINTS_LIMIT points
     * closest to it. Returns null on an IOException or when no address is found.
     */
    private RealmResults<PointRealm> findNearestPoints(RealmResults<PointRealm> pointRealms, String query) {

        List<Address> addressList;
        RealmResults<PointRealm> results;

        try {
            addressList = geocoder.getFromLocationName(query, 1);
        } catch (IOException e) {
            return null;
        }

        if (addressList != null && addressList.size() > 0) {

            double lat = addressList.get(0).getLatitude();
            double lng = addressList.get(0).getLongitude();

            // Distance is plain Euclidean in degrees, with no scaling for latitude: a point at
            // 55.76, 37.60 seen from an address at 55.75, 37.62 scores sqrt(0.0001 + 0.0004) ≈
            // 0.022. Only the ids are kept, so the points can be queried back as RealmResults.
            Integer[] pointRealmIds = Stream.of(pointRealms)
                    .sortBy(p -> Math.sqrt(Math.pow(lat - p.getLatitude(), 2) + Math.pow(lng - p.getLongitude(), 2)))
                    .limit(NEAREST_POINTS_LIMIT)
                    .map(PointRealm::getId)
                    .toArray(Integer[]::new);

            RealmQuery<PointRealm> pointRealmRealmQuery = pointRealms.where();

            // Builds "id == a OR id == b …", with or() placed only between conditions. The query
            // applies no sort, so the distance order is not carried into the result.
            for (int i = 0; i < pointRealmIds.length; i++) {
                if (i > 0) {
                    pointRealmRealmQuery = pointRealmRealmQuery.or();
                }

                pointRealmRealmQuery = pointRealmRealmQuery.equalTo("id", pointRealmIds[i]);
            }

            results = pointRealmRealmQuery.findAll();

        } else
            results = null;

        return results;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a permission grant, the existing list is kept and only the current location is
        // shown.
        if (isPermissionAlreadyGranted && adapter != null) {
            isPermissionAlreadyGranted = false;
            adapter.showCurrentLocation();
        } else {

            // Opened from the menu, the screen lists all points with no cart filters, no dates and
            // no preselected point.
            boolean callFromMenu = getIntent().getBooleanExtra("callFromMenu", false);
            RealmResults<PointRealm> results = pointRealms;
            selfdeliveryDates = cartInteractor.getSelfDeliveryDates();
            selectedPoint = sp.confirmedSelfDeliveryPoint;

            if (callFromMenu) {
                setTitle("Самовывоз из аптек");
                selfdeliveryDates = null;
                selectedPoint = null;

                navigationView.getMenu().findItem(R.id.nav_self_delivery).setChecked(true);
            } else {
                // Each filter takes the previous result. filterLowPrice and filterOverweight
                // compare sizes before and after, so each adds a warning only when it removed
                // points itself.
                results = filterExcludePoints(results);
                results = filterLowPrice(results);
                results = filterRecipe(results);
                results = filterOverweight(results);
            }

            // finish() does not return from onResume, so the adapter below is still built before
            // the activity closes.
            if (results.size() == 0 && !callFromMenu) {
                Toast.makeText(this, "Для данного набора товаров самовывоз недоступен", Toast.LENGTH_LONG).show();
                finish();
            }

            SelfDeliveryPickerActivity activity = SelfDeliveryPickerActivity.this;
            // A new adapter is built each time onResume takes this branch. Choosing a point stores
            // it as the session's selected point and moves the pager to page 1.
            adapter = new SelfDeliveryPickerFragmentAdapter(getSupportFragmentManager())
                    .setContext(this)
                    .setOnListItemSelected(selectedSelfDeliveryPoint -> {
                        activity.sp.selectedSelfDeliveryPoint = selectedSelfDeliveryPoint;
                        viewPager.setCurrentItem(1);

                    })
                    .setData(results, selfdeliveryDates, selectedPoint);

            // The lambda needs an effectively final copy; search always narrows this filtered set,
            // not the full point list.
            RealmResults<PointRealm> searchResults = results;
            searchField.setHint("Метро, название, адрес")
                    .setInputDelay(700)
                    .addQueryListener(query -> activity.filterPoints(searchResults, query));

            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);

            // One snackbar shows all filter warnings, with two lines allowed for each. Clearing
            // afterwards keeps the next resume from repeating or doubling them.
            if (!warningMessage.isEmpty()) {
                Snackbar snackbar = Snackbar.make(container, warningMessage, Snackbar.LENGTH_LONG);
                TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                snackbarText.setMaxLines(snackbarMaxLines);
                snackbar.show();
                warningMessage = "";
                snackbarMaxLines = 0;
            }

            EventsImpl.getInstance().trackScreen("SelfDeliveryPickerActivity");
        }
    }

    /**
     * When any product in the cart is recipe-only, only points whose is_partner is false remain.
     */
    private RealmResults<PointRealm> filterRecipe(RealmResults<PointRealm> pointRealms) {
        if (isReceiptProductsInCart()) {
            pointRealms = pointRealms.where().equalTo("is_partner", false).findAll();
            warningMessage += "Выбор аптек для самовывоза рецептурных препаратов ограничен\n";

            snackbarMaxLines += 2;
        }

        return pointRealms;
    }

    /**
     * Keeps points whose max_weight is strictly above the cart weight or equals 0, so a 0 never
     * excludes a point. With a cart of 12.0, limits 10.0 and 12.0 are dropped, while 15.0 and 0.0
     * stay.
     */
    private RealmResults<PointRealm> filterOverweight(RealmResults<PointRealm> pointRealms) {
        int pointsCount = pointRealms.size();
        double cartWeight = cartInteractor.getCartWeight();
        pointRealms = pointRealms
                .where()
                .greaterThan("max_weight", cartWeight)
                .or()
                .equalTo("max_weight", 0.0)
                .findAll();

        if (pointsCount != pointRealms.size()) {
            String overweightText = getOverweightText(cartWeight);
            warningMessage += overweightText + "\n";
            snackbarMaxLines += 2;
        }

        return pointRealms;
    }

    /**
     * With sp.overweight set, the first band where from < weight <= to and extra >
     * 0 supplies from/1000, truncated: from 15000 gives "15". With no such band the result is "",
     * but the caller still appends "\n". Without bands, the weight is divided by 10000, truncated
     * and multiplied by 10: 23500 gives (int)2.35 = 2, so "20".
     */
    private String getOverweightText(double weight) {
        String messageTemplate = "Вес заказа более %s кг. – список пунктов самовывоза ограничен";

        if (sp.overweight != null) {
            for (Overweight overweight : sp.overweight) {
                if (overweight.contains(weight)) {
                    if (overweight.getExtra() > 0) {
                        return String.format(messageTemplate, String.valueOf((int) (overweight.getFrom() / 1000)));
                    }
                }
            }
            return "";
        } else
            return String.format(messageTemplate, String.valueOf(((int) (weight / 10000)) * 10));
    }

    /**
     * Removes points whose id is in sp.excludePoints; a null or empty array leaves the list
     * unchanged.
     */
    private RealmResults<PointRealm> filterExcludePoints(RealmResults<PointRealm> pointRealms) {
        if (sp.excludePoints != null && sp.excludePoints.length > 0) {
            pointRealms = pointRealms.where().not().in("id", sp.excludePoints).findAll();
        }

        return pointRealms;
    }

    /**
     * Keeps points whose min_cart is strictly below the cart price. With a cart of 1500, a
     * min_cart of 2000 is dropped and 1000 and 0 stay; with a cart price of 0, even points with
     * min_cart 0 fail.
     */
    private RealmResults<PointRealm> filterLowPrice(RealmResults<PointRealm> pointRealms) {
        int pointsCount = pointRealms.size();
        double cartPrice = cartInteractor.getCartPrice();
        double minCart = 0;

        // minCart is used only for the message. It is the first positive min_cart in result order,
        // not the smallest.
        for (PointRealm pointRealm : pointRealms) {
            if (pointRealm.getMin_cart() > 0) {
                minCart = pointRealm.getMin_cart();
                break;
            }
        }

        RealmResults<PointRealm> results = pointRealms.where().lessThan("min_cart", cartPrice).findAll();

        // The warning needs some points removed, some kept and a positive minCart. Its count is
        // the size of the full pointRealms field minus the kept points: 40 points with 31 kept
        // gives 9.
        if (pointsCount != results.size() && results.size() > 0 && minCart > 0) {
            warningMessage += String.format(Locale.ENGLISH,
                    "Самовывоз из %d партнерских аптек при заказе от %s",
                    this.pointRealms.size() - results.size(),
                    LangUtils.numberToRoubles(this, minCart)) + "\n";

            snackbarMaxLines += 2;
        }

        return results;
    }

    /**
     * The search text and the point chosen in the list are reset. selfdeliveryDates and the
     * selected point are kept, and reloaded in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        searchField.setText("");
        sp.selectedSelfDeliveryPoint = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_navigation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.start_navigator) {
            // The route needs a point chosen in the list during this visit, because onPause clears
            // it.
            if (sp.selectedSelfDeliveryPoint != null) {
                NavigationUtils.mapARoute(this,
                        sp.selectedSelfDeliveryPoint.getLatitude(),
                        sp.selectedSelfDeliveryPoint.getLongitude());
            } else {
                Snackbar.make(container, "Необходимо выбрать аптеку", Snackbar.LENGTH_LONG).show();
            }
        }

        // super is called for every item, the route item included.
        return super.onOptionsItemSelected(item);
    }

    private boolean isReceiptProductsInCart() {
        // Stops at the first recipe-only product; an empty cart returns false.
        for (CartItemRealm cartItemRealm : cartInteractor.getCart()) {
            if (cartItemRealm.getProduct().isRecipe_only()) {
                return true;
            }
        }
        return false;
    }
}
