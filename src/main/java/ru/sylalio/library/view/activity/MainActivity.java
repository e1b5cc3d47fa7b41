/*
 * Builds the main screen of the drawer activity from locally cached data: an auto-advancing
 * horizontal banner carousel, a row of service shortcuts and a row of daily offer products, all
 * rebuilt on every resume. onCreate first sends the user to the tutorial when tutorials are
 * pending. Otherwise it inflates the layout, starts a one-time cart sync from the stored session
 * response and asks the preload service for order history. The carousel runs as a Handler
 * re-posting BannersUpdater, which reads the shared bannersPosition and bannersCount; onPause
 * removes that callback and the badge listener that onResume installs. Taps on banners, shortcuts
 * and search buttons start other activities, and banner and shortcut taps also send analytics
 * events.
 */
package ru.sylalio.library.view.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.interactor.cart.OnCartSyncListener;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.MergeType;
import ru.sylalio.library.model.enums.WebViewURLs;
import ru.sylalio.library.model.native_classes.gift.GiftsInfo;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.service.PreloadIntentService;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.TutorialUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.activity.order.SelfDeliveryPickerActivity;
import ru.sylalio.library.view.activity.search.BarCodeSearchActivity;
import ru.sylalio.library.view.activity.search.ImageSearchActivity;
import ru.sylalio.library.view.activity.search.VoiceSearchActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialFirstOrderActivity;
import ru.sylalio.library.view.adapter.BannersRecyclerAdapter;
import ru.sylalio.library.view.adapter.ProductsHorizontalRecyclerAdapter;
import ru.sylalio.library.view.adapter.ServicesRecyclerAdapter;
import ru.sylalio.library.view.custom.CustomToolbar;
import ru.sylalio.library.view.custom.HorizontalSpacingDecoration;
import ru.sylalio.library.view.custom.SlowLinearLayoutManager;

public class MainActivity extends BaseNavigationDrawerActivity {

    private RecyclerView bannersRecycler;
    private RecyclerView offersRecycler;
    private RecyclerView servicesRecycler;
    private TextView bannersTextView;
    private TextView offersTextView;
    private CustomToolbar customToolbar;

    /**
     * The updater, the handler and the two counters make up the carousel state: bannersPosition is
     * the index last scrolled to, and bannersCount is the size of the current banner list, both
     * set by setBannersRecycler.
     */
    private BannersUpdater bannerUpdater;
    private Handler handler;
    private int bannersPosition;
    private int bannersCount;

    private ServerAPI serverAPI;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling finish inside onCreate makes the framework skip onStart, onResume and onPause,
        // so returning before the handler and views exist does not leave them to be used as null.
        if (showTutorial()) {
            finish();
            return;
        }

        handler = new Handler();
        bannerUpdater = new BannersUpdater();
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();

        initView();
        // The cart sync runs only here, not on resume, and it empties the stored response, so a
        // later onCreate does not repeat it.
        syncCart();
        PreloadIntentService.startActionLoadHistory(this);

        preferences.setLoyalty(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three sections are rebuilt on each resume so they reflect the current cached data;
        // setBannersRecycler also restarts the carousel loop that onPause stopped.
        setBannersRecycler();
        setServiceRecycler();
        setOffersRecycler();

        final int navigationItemId = R.id.nav_main_or_piluli_profile;
        MenuItem navigationItem = navigationView.getMenu().findItem(navigationItemId);
        navigationItem.setChecked(true);
        // The listener is removed again in onPause, so badge updates reach this screen only while
        // it is in the foreground; the direct call picks up any change made while it was paused.
        client.setOnBadgesChangeListener(() -> updateCartBadge());
        updateCartBadge();
        // Converts milliseconds since the epoch into whole days, truncating; for example
        // 1,000,000,000 ms is 11.57 days and becomes 11.
        long days = TimeUnit.MILLISECONDS.toDays(new Date().getTime());
        PharmaApp.getInstance().setFirebaseUserProperties(preferences.getRegionCode(), days);
        EventsImpl.getInstance().trackScreen("MainActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        client.setOnBadgesChangeListener(null);
        // Stops the carousel loop; without this BannersUpdater would keep re-posting itself every
        // 7 seconds while the screen is hidden.
        handler.removeCallbacks(bannerUpdater);
    }

    private void initView() {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_main, container, true);
        // The spacing is 4.2 dp converted to pixels and truncated: at density 2.0 that is 8.4,
        // giving 8 px. A single decoration instance is shared by all three recyclers.
        int margin = (int) (4.2 * getResources()
                .getDisplayMetrics().density);
        RecyclerView.ItemDecoration decoration = new HorizontalSpacingDecoration(margin);

        bannersTextView = (TextView) findViewById(R.id.main_banners_textview);
        bannersRecycler = (RecyclerView) findViewById(R.id.main_banners_recyclerview);
        bannersRecycler.addItemDecoration(decoration);
        bannersRecycler.setLayoutManager(new SlowLinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        servicesRecycler = (RecyclerView) findViewById(R.id.main_services_recyclerview);
        servicesRecycler.addItemDecoration(decoration);
        servicesRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        offersTextView = (TextView) findViewById(R.id.main_offers_textview);
        offersRecycler = (RecyclerView) findViewById(R.id.main_offers_recyclerview);
        offersRecycler.addItemDecoration(decoration);
        offersRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        customToolbar = (CustomToolbar) findViewById(R.id.custom_toolbar);
        customToolbar
                .setSearchHint(getString(R.string.search_hint))
                .setOnToolbarListener(new CustomToolbar.OnToolbarListener() {
                    @Override
                    public void onOpenDrawerPressed() {
                        drawer.openDrawer(Gravity.START);
                    }

                    @Override
                    public void onCartPressed() {
                        startActivityByClass(CartActivity.class, null);
                    }

                    @Override
                    public void onQuery(String query) {
                        startTextSearch(query);
                    }
                });
    }

    private void setBannersRecycler() {
        // Both views are hidden first, so an empty banner list leaves the section hidden with no
        // adapter set and no carousel started.
        bannersTextView.setVisibility(View.GONE);
        bannersRecycler.setVisibility(View.GONE);
        List<BannerRealm> banners = client.getCopyOfFilteredBanners(isGiftBannerNeeded());
        if (banners.size() == 0) {
            return;
        }

        BannersRecyclerAdapter adapter = new BannersRecyclerAdapter(banners, this::handleBannerClick);
        bannersRecycler.setAdapter(adapter);
        bannersTextView.setVisibility(View.VISIBLE);
        bannersRecycler.setVisibility(View.VISIBLE);
        // bannersCount is assigned only after the empty check, so BannersUpdater is never started
        // with zero banners and its modulo cannot divide by zero.
        bannersCount = banners.size();
        // The carousel starts at a random index, and run() below advances it at once. For example,
        // with 5 banners and a draw of 4, the list scrolls to 4, then to (4+1)%5 = 0, and after
        // that moves one step every 7 seconds.
        bannersPosition = new Random().nextInt(bannersCount);
        bannersRecycler.smoothScrollToPosition(bannersPosition);
        bannerUpdater.run();
        // Only the first banner's timestamp is checked; it is taken as the age of the whole cached
        // banner set.
        updateOutdatedBanners(banners.get(0));
    }

    /**
     * Requests the handbook from the server when the cached banners are older than the configured
     * number of days. The response is stored through the client, and its daily offers are parsed
     * and cached. This method does not rebind the visible lists with the new data.
     */
    private void updateOutdatedBanners(BannerRealm banner) {
        // Staleness means timestamp plus interval is already in the past; for example, with a
        // 1-day interval, a banner stamped 30 hours ago is stale.
        if (banner.getTimestamp().getTime() + TimeUnit.DAYS.toMillis(Constants.UPDATE_BANNERS_INTERVAL_IN_DAYS) < new Date().getTime()) {
            serverAPI.getHandbook(false, true, new OnServerResponseListener() {
                @Override
                public void onResponse(String response) {
                    client.putHandbookFromJson(response);
                    ParsingUtils.parseAndCacheDailyOffers(response, client, preferences);
                }

                @Override
                public void onFailure(String message) {

                }
            });
        }
    }

    private void setOffersRecycler() {
        // Hidden first, so the section stays hidden when no daily offer ids are stored.
        offersTextView.setVisibility(View.GONE);
        offersRecycler.setVisibility(View.GONE);
        ArrayList<Integer> offersIds = preferences.getDailyOffers();
        if (offersIds.size() == 0) {
            return;
        }

        // The stored ids are looked up through the local client, and the resulting RealmResults
        // are handed straight to the adapter.
        RealmResults realmProducts = client.getProductsById(offersIds);
        ProductsHorizontalRecyclerAdapter adapter =
                new ProductsHorizontalRecyclerAdapter(realmProducts, true, this::startProductActivity);
        offersRecycler.setAdapter(adapter);
        offersTextView.setVisibility(View.VISIBLE);
        offersRecycler.setVisibility(View.VISIBLE);
    }

    private void setServiceRecycler() {
        ArrayList<Integer> serviceItems = getSortedServiceItems();
        // Element 0 of the sorted history is treated as the last order. It is passed to the
        // adapter and stays null when there is no history.
        RealmResults<OrderHistoryRealm> lastOrderList = client.getSortedOrdersHistory();
        OrderHistoryRealm lastOrder = null;
        if (lastOrderList != null && lastOrderList.size() > 0) {
            lastOrder = lastOrderList.get(0);
        }
        ServicesRecyclerAdapter adapter =
                new ServicesRecyclerAdapter(serviceItems, lastOrder, itemId -> {
                    // Ids come from getSortedServiceItems. The last order and the history both
                    // open order history, but they log different events.
                    switch (itemId) {
                        case ServicesRecyclerAdapter.TYPE_LAST_ORDER:
                            startActivityByClass(OrderHistoryListActivity.class, null);
                            eventSender.send(EventCategory.MAIN, "main_service_last_order");
                            break;
                        case ServicesRecyclerAdapter.TYPE_CATALOG:
                            startActivityByClass(CatalogActivity.class, null);
                            eventSender.send(EventCategory.MAIN, "main_service_catalog");
                            break;
                        case ServicesRecyclerAdapter.TYPE_PICKUP:
                            startActivityByClass(SelfDeliveryPickerActivity.class, null);
                            eventSender.send(EventCategory.MAIN, "main_service_pickup");
                            break;
                        case ServicesRecyclerAdapter.TYPE_PROFILE:
                            startActivityByClass(ProfileActivity.class, null);
                            eventSender.send(EventCategory.MAIN, "main_service_profile");
                            break;
                        case ServicesRecyclerAdapter.TYPE_FAVORITES:
                            startActivityByClass(FavoritesActivity.class, null);
                            eventSender.send(EventCategory.MAIN, "main_service_favorites");
                            break;
                        case ServicesRecyclerAdapter.TYPE_HISTORY:
                            startActivityByClass(OrderHistoryListActivity.class, null);
                            eventSender.send(EventCategory.MAIN, "main_service_history");
                            break;
                    }
                });
        servicesRecycler.setAdapter(adapter);
    }

    /**
     * Builds the shortcut ids in display order. The last order shortcut comes first, but only when
     * the newest order has one of the four listed statuses. Catalog, pickup, profile and favorites
     * always follow, and history comes last whenever any order exists. For example, a newest order
     * with any other status yields catalog, pickup, profile, favorites, history.
     */
    @NonNull
    private ArrayList<Integer> getSortedServiceItems() {
        ArrayList<Integer> serviceItems = new ArrayList<>();
        RealmResults<OrderHistoryRealm> lastOrdersList = client.getSortedOrdersHistory();
        String status;
        boolean isLastOrdersListExist;
        isLastOrdersListExist = lastOrdersList != null && lastOrdersList.size() > 0;
        if (isLastOrdersListExist) {
            status = null;
            OrderHistoryRealm lastOrder = lastOrdersList.get(0);
            if (lastOrder != null) {
                status = lastOrder.getStatus();
            }
            // Exact string match, so any other spelling of a status hides the last order shortcut.
            if ("Принят".equals(status) || "В обработке".equals(status)
                    || "Отправлен".equals(status) || "Подтверждён".equals(status)) {
                serviceItems.add(ServicesRecyclerAdapter.TYPE_LAST_ORDER);
            }
        }

        serviceItems.add(ServicesRecyclerAdapter.TYPE_CATALOG);
        serviceItems.add(ServicesRecyclerAdapter.TYPE_PICKUP);
        serviceItems.add(ServicesRecyclerAdapter.TYPE_PROFILE);
        serviceItems.add(ServicesRecyclerAdapter.TYPE_FAVORITES);
        if (isLastOrdersListExist) {
            serviceItems.add(ServicesRecyclerAdapter.TYPE_HISTORY);
        }
        return serviceItems;
    }

    /**
     * Reconciles the cart using the response body kept in SessionPreferences; a missing or empty
     * body means there is nothing to sync.
     */
    private void syncCart() {
        SessionPreferences sp = SessionPreferences.getInstance();
        String responseBody = sp.responseBody;
        if (responseBody == null || responseBody.length() <= 0) {
            return;
        }
        cartInteractor.syncCart(responseBody, new OnCartSyncListener() {
            @Override
            public void onSync() {
                updateCartBadge();
            }

            @Override
            public void onDesync(int unregisteredProductsQty) {
                // On a mismatch the merge dialog is offered unless the user already declined once,
                // as recorded in SessionPreferences; otherwise only the badge is refreshed.
                if (!sp.isCartSyncOnceCancelledByUser) {
                    showCartDialog(unregisteredProductsQty);
                } else {
                    updateCartBadge();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
        // The body is cleared as soon as the sync starts, not when it completes, so each stored
        // response is synced at most once even if that attempt fails.
        sp.responseBody = "";
    }

    /**
     * Opens the tutorial without a transition animation whenever TutorialUtils reports pending
     * tutorials; a true result makes onCreate finish this activity.
     */
    private boolean showTutorial() {
        TutorialUtils tutorials = new TutorialUtils();
        if (tutorials.getTutorials().size() > 0) {
            startActivity(new Intent(this, TutorialActivity.class));
            overridePendingTransition(0, 0);
            return true;
        }
        return false;
    }

    private void showCartDialog(int unregisteredProductsQty) {
        String vocabulary = LangUtils.getProductsWordform(unregisteredProductsQty);
        // The plural pronoun is used for any count above one and the singular otherwise, including
        // zero.
        String pronoun = unregisteredProductsQty > 1 ? "эти товары" : "этот товар";
        String message = getString(R.string.cart_dialog_message, unregisteredProductsQty, vocabulary, pronoun);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cart_screen_title);
        builder.setMessage(message);
        // The positive button merges the carts. The negative button and dismissing the dialog both
        // keep the carts unsynced, so backing out counts as declining.
        builder.setPositiveButton("Объединить", (dialog, which) -> {
            cartInteractor.mergeCarts(MergeType.MERGE);
        });
        builder.setNegativeButton("Отмена", (dialog, which) -> {
            cartInteractor.mergeCarts(MergeType.STAY_UNSYNC);
        });
        builder.setOnCancelListener(dialog -> {
            cartInteractor.mergeCarts(MergeType.STAY_UNSYNC);
        });
        builder.show();
    }

    private void updateCartBadge() {
        int productsQuantity = cartInteractor.getCartProductsQuantity();
        customToolbar.setCartCount(productsQuantity);
    }

    private void handleBannerClick(BannerRealm banner) {
        // A target id of -1 marks a banner with no action. The return comes before the analytics
        // event, so such taps are not logged.
        if (banner.getTarget().getId() == -1) {
            return;
        }
        eventSender.send(EventCategory.BANNER, "banner_main_page_clicked",
                String.valueOf(banner.getContent().getText().getTitle()), 0L);
        // An unlisted target type starts nothing, although the click event has already been sent.
        // "meta" and "category" differ from "offers" only in the boolean passed to initCategory.
        switch (banner.getTarget().getType()) {
            case "offer":
                startProductActivity(banner.getTarget().getId());
                break;
            case "meta":
            case "category":
                client.initCategory(-1, banner.getTarget().getId(),
                        banner.getContent().getText().getTitle(), true);
                Intent metaIntent = new Intent(MainActivity.this, CatalogActivity.class);
                metaIntent.putExtra("target_category_id", banner.getTarget().getId());
                metaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(metaIntent);
                overridePendingTransition(R.anim.fade_in, R.anim.starting_activity_slide_out);
                break;
            case "offers":
                client.initCategory(-1, banner.getTarget().getId(),
                        banner.getContent().getText().getTitle(), false);
                Intent intent = new Intent(MainActivity.this, CatalogActivity.class);
                intent.putExtra("target_category_id", banner.getTarget().getId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.starting_activity_slide_out);
                break;
            case "pickup":
                Intent deliveryIntent = new Intent(MainActivity.this, SelfDeliveryPickerActivity.class);
                deliveryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                deliveryIntent.putExtra("callFromMenu", true);
                startActivity(deliveryIntent);
                break;
            case "promo_offers_first_order":
                startActivityByClass(CartActivity.class, null);
                break;
            case "promo.code.first_order":
                startActivityByClass(TutorialFirstOrderActivity.class, null);
                break;
            case "delivery_suburb":
                Intent i = new Intent(this, WebViewActivity.class);
                i.putExtra("URL_type", WebViewURLs.DELIVERY_SUBURB);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
        }
    }

    /**
     * Routes the three search buttons by view id; any other view is ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_search_image) {
            startActivityByClass(ImageSearchActivity.class, null);
        } else if (id == R.id.main_search_barcode) {
            startActivityByClass(BarCodeSearchActivity.class, null);
        } else if (id == R.id.main_search_voice) {
            startActivityByClass(VoiceSearchActivity.class, null);
        }
    }

    /**
     * The gift banner is wanted only when the remote config value promo_new_users parses to an
     * active flag of exactly 1 and no order in the history has source "app". An empty history
     * therefore allows it.
     */
    private boolean isGiftBannerNeeded() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String giftJson = config.getString("promo_new_users");
        GiftsInfo giftsInfo = ParsingUtils.parseGiftsInfo(giftJson);
        if (giftsInfo == null || giftsInfo.getActive() != 1) {
            return false;
        }
        RealmResults<OrderHistoryRealm> historyList = client.getSortedOrdersHistory();
        for (OrderHistoryRealm order : historyList) {
            if ("app".equals(order.getSource())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each run advances the carousel by one, wrapping to 0 after the last banner, and re-posts
     * itself after TIME_UPDATE_MS until onPause removes it. It needs bannersCount to be greater
     * than zero.
     */
    private class BannersUpdater implements Runnable {
        private static final int TIME_UPDATE_MS = 7000;

        @Override
        public void run() {
            // Pre-increment, then modulo: with 3 banners, position 2 becomes 3 % 3 = 0.
            bannersPosition = (++bannersPosition) % bannersCount;
            bannersRecycler.smoothScrollToPosition(bannersPosition);
            handler.postDelayed(bannerUpdater, TIME_UPDATE_MS);
        }

    }

}
