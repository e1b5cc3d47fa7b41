/*
 * Shows a two-column grid of gift products and lets an authorized user add one to the cart, then
 * hands the chosen gift's promo code back to the calling screen. initView builds the layout before
 * initVariables reads the "promo_new_users" Remote Config JSON and loads the matching active
 * products from Realm in config order. The adapter's item click opens the product page, and its
 * choose button adds the product to the cart; only a successful server response finishes the
 * screen with RESULT_OK. onResume re-checks authorization each time and switches the title, the
 * sign-in prompt and the add buttons to match.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import io.realm.RealmResults;

import java.util.ArrayList;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.gift.Gift;
import ru.sylalio.library.model.native_classes.gift.GiftsInfo;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.auth.AuthorizationActivity;
import ru.sylalio.library.view.activity.base.BaseActivity;
import ru.sylalio.library.view.adapter.GiftsRecyclerAdapter;

public class ChoseGiftActivity extends BaseActivity {
    /**
     * Parsed Remote Config data; supplies both titles and the promo code for each gift id.
     */
    GiftsInfo giftsInfo;
    /**
     * Gift products in the same order as the config; adapter positions index straight into this
     * list.
     */
    ArrayList<ProductRealm> giftProducts;
    Client client;

    private TextView titleTxtView;
    private TextView authBtn;
    private RecyclerView recycler;

    private GiftsRecyclerAdapter adapter;
    private AuthPreferencesClient authClient;
    EventsAbstract eventSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initVariables();

        // Positions passed back by the adapter are positions in giftProducts.
        adapter = new GiftsRecyclerAdapter(giftProducts, new GiftsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onListItemClick(int position) {
                ProductRealm product = giftProducts.get(position);

                int productId = product.getId();
                startProductActivity(productId);
            }

            @Override
            public void onChoseButtonClick(final int position) {
                // Adds one unit; the result is returned to the caller only on a server success,
                // while a failure keeps the screen open and shows the server's message.
                cartInteractor.addToCart(ChoseGiftActivity.this, giftProducts.get(position), 1, new OnServerResponseListener() {
                    @Override
                    public void onResponse(String responseBody) {
                        // Finds the first config gift whose id equals the chosen product's id and
                        // takes its code, so the promo code always comes from the config and not
                        // from the product.
                        String promoCode = Stream.of(giftsInfo.getGifts())
                                .filter(gift -> gift.getId() == giftProducts.get(position).getId())
                                .map(Gift::getCode)
                                .findFirst()
                                .get();

                        int offerId = giftProducts.get(position).getId();
                        sendActivityResult(promoCode, offerId);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Toast.makeText(ChoseGiftActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });

                // The analytics event is sent as soon as the request is issued, without waiting
                // for the server's answer.
                ProductRealm productRealm = client.getProductById(giftProducts.get(position).getId());
                eventSender.send(EventCategory.PROMO_GIFT, "added", productRealm.getName());
            }
        });

        recycler.setAdapter(adapter);
        eventSender.send(EventCategory.PROMO_GIFT, "open_list");
        eventSender.trackScreen("ChoseGiftActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so coming back from AuthorizationActivity after signing in
        // hides the prompt and enables the add buttons without recreating the screen.
        boolean isUserAuthorized = authClient.isUserAuthorized();
        titleTxtView.setVisibility(isUserAuthorized ? View.GONE : View.VISIBLE);
        authBtn.setVisibility(isUserAuthorized ? View.GONE : View.VISIBLE);

        // Signed-in and signed-out users see different config titles, both run through the
        // rouble-sign replacement.
        String title = isUserAuthorized ? replaceRoubleSymbol(giftsInfo.getTitle()) : replaceRoubleSymbol(giftsInfo.getTitleUnauth());
        setTitle(title);

        adapter.setAddButtonEnabled(isUserAuthorized);

        if(!isUserAuthorized) {
            eventSender.send(EventCategory.PROMO_GIFT, "need_auth");
        }
    }

    private void initView() {
        setContentView(R.layout.activity_chose_gift);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        titleTxtView = (TextView) findViewById(R.id.chose_gift_title);
        authBtn = (TextView) findViewById(R.id.chose_gift_auth_btn);

        authBtn.setOnClickListener(view -> startActivity(new Intent(this, AuthorizationActivity.class)));

        recycler = (RecyclerView) findViewById(R.id.chose_gift_recycler);
        recycler.setHasFixedSize(true);
        // Two columns per row.
        int spanCount = 2;
        recycler.setLayoutManager(new GridLayoutManager(this, spanCount));
    }

    private void initVariables() {
        client = RealmClientFactory.getRealmClient();
        authClient = AuthPreferencesClient.getInstance();
        eventSender = EventsImpl.getInstance();
        // Raw JSON string stored under the "promo_new_users" Remote Config key, mapped onto
        // GiftsInfo by Gson.
        String firebaseConfig = FirebaseRemoteConfig.getInstance().getString("promo_new_users");
        giftsInfo = new Gson().fromJson(firebaseConfig, GiftsInfo.class);
        ArrayList<Integer> giftsIds = Stream.of(giftsInfo.getGifts())
                .map(Gift::getId)
                .collect(Collectors.toCollection(ArrayList::new));

        // With no gifts configured there is nothing to show, so the screen closes at once.
        if(giftsIds.size() == 0) {
            finish();
            return;
        }

        // Loads products by the gift ids, then keeps only rows whose "active" field is true.
        RealmResults<ProductRealm> products = client.getProductsById(giftsIds)
                .where().equalTo("active", true).findAll();

        giftProducts = sortProducts(giftsInfo.getGifts(), products);
    }

    /**
     * Orders products by the gift list. For gifts with ids [7, 3, 5] and active products {3, 7},
     * the result is [7, 3]: a gift with no active product is skipped, and a repeated gift id adds
     * its product again.
     */
    private ArrayList<ProductRealm> sortProducts(ArrayList<Gift> gifts, RealmResults<ProductRealm> products) {
        ArrayList<ProductRealm> productsSortedByGifts = new ArrayList<>();

        for(Gift gift : gifts) {
            for(ProductRealm product : products) {
                if(product.getId() == gift.getId()) {
                    productsSortedByGifts.add(product);
                    break;
                }
            }
        }

        return productsSortedByGifts;
    }

    private String replaceRoubleSymbol(String text) {
        // Below Android M (API 23) the rouble sign U+20BD is replaced with the text "р.".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            text = text.replace("\u20bd", "р.");
        }

        return text;
    }

    final void startProductActivity(int productId) {
        Intent intent = new Intent(this, ProductActivity.class);
        // The product page reads the product id from the "extra_product" extra.
        intent.putExtra("extra_product", productId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);

        ProductRealm productRealm = client.getProductById(productId);
        eventSender.send(EventCategory.PROMO_GIFT, "open", productRealm.getName());
    }

    /**
     * Returns the chosen gift to the caller under "gift_promo_code" and "gift_offer_id", then
     * closes with no exit animation.
     */
    final void sendActivityResult(String promoCode, int offerId) {
        android.content.Intent intent = new Intent();
        intent.putExtra("gift_promo_code", promoCode);
        intent.putExtra("gift_offer_id", offerId);

        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
