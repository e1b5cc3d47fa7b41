/*
 * Shows one product and its cart controls. On creation, and again on each new intent, fillView
 * reads the product id from the "extra_product" extra and looks it up through client. Adult-only
 * items first pass an age check. loadProductFromServer then fetches full details when there is no
 * cached copy, or when that copy is not actual or lacks full data. The result goes into the shared
 * product field, which updateLayout hands to the pager adapter and which updateCartToolbar and
 * onClick read. Each cart click changes the quantity through cartInteractor, refreshes the toolbar
 * and the adapter status, and sends an analytics event.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.utils.DialogUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.activity.search.TextSearchActivity;
import ru.sylalio.library.view.adapter.ProductPagesAdapter;

/**
 * Экран товара
 */
public class ProductActivity extends BaseNavigationDrawerActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ServerAPI serverAPI;
    /**
     * Current product. It stays null until the local lookup or the server response supplies one,
     * and onResume, updateLayout and onClick do nothing while it is null.
     */
    private ProductRealm product;
    private ProductPagesAdapter productPagesAdapter;
    private View progress;
    private View cartToolbar;
    private View addToCartButton;
    private TextView goToCartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // base component
        RelativeLayout frame = (RelativeLayout) findViewById(R.id.activity_container);
        // The last argument attaches the layout to the base container, so the findViewById calls
        // below and in initUI can find its views.
        getInflater().inflate(R.layout.activity_product, frame, true);

        progress = findViewById(R.id.progress);
        // The spinner stays visible until updateLayout has a product to show.
        progress.setVisibility(View.VISIBLE);
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        // The adapter must exist before fillView runs, because the server callbacks call
        // updateLayout, which uses it.
        productPagesAdapter = new ProductPagesAdapter(this, isEaptekaApp)
                .setOnItemClickListener(productRealm -> {
                    // A related-product click opens another product screen. This activity is on
                    // top, so with SINGLE_TOP the intent reaches onNewIntent of this same instance
                    // rather than stacking a new one.
                    Intent intent = new Intent(ProductActivity.this, ProductActivity.class);
                    intent.putExtra("extra_product", productRealm.getId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
                })
                .setOnIngredientClickListener(ingredientRealm -> {
                    Intent intent = new Intent(ProductActivity.this, TextSearchActivity.class);
                    // The id and name go to the search screen as strings, and REORDER_TO_FRONT
                    // brings an existing search screen forward instead of adding a second one.
                    intent.putExtra("ingredient_id", String.valueOf(ingredientRealm.getId()));
                    intent.putExtra("ingredient_name", String.valueOf(ingredientRealm.getName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
                });
        initUI();
        // Passing null makes fillView use the launch intent.
        fillView(null);
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is passed explicitly because getIntent still returns the launch intent
        // here.
        fillView(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the title and cart toolbar on return, since the quantity may have changed on
        // another screen.
        if (product != null) {
            toolbar.setTitle(product.getName());
            updateCartToolbar();
        }
        eventSender.trackScreen("ProductActivity");
    }

    private void initUI() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);

        cartToolbar = findViewById(R.id.cart_tools);
        addToCartButton = findViewById(R.id.add_to_cart_button);
        goToCartButton = (TextView) findViewById(R.id.go_to_cart_button);

        addToCartButton.setOnClickListener(this);
        goToCartButton.setOnClickListener(this);
        findViewById(R.id.minus_one).setOnClickListener(this);
        findViewById(R.id.plus_one).setOnClickListener(this);
        findViewById(R.id.background_button).setOnClickListener(this);
    }

    private void fillView(@Nullable Intent intent) {
        if (intent == null) {
            intent = getIntent();
        }
        // Without the extra there is no product to show, so the screen closes.
        if (!intent.hasExtra("extra_product")) {
            finish();
            return;
        }
        // A default of 0 stands for no id; below, id 0 with no cached product loads nothing and
        // the spinner stays.
        int productId = intent.getIntExtra("extra_product", 0);
        product = client.getProductById(productId);

        if (product != null) {
            if (product.isAdultsOnly()) {
                // For adult-only products the load runs only after the user confirms being an
                // adult; a refusal closes the screen.
                DialogUtils.checkIsUserAdultAndRequestIfNot(this, isAdult -> {
                    if (isAdult) {
                        loadProductFromServer(product);
                    } else {
                        finish();
                    }
                });
            } else {
                loadProductFromServer(product);
            }
        } else if (productId != 0) {
            // When the product is not cached, a placeholder with only the id and parent id -1
            // gives the request and the caching step an object to work from.
            ProductRealm productRealm = new ProductRealm();
            productRealm.setId(productId);
            productRealm.setParentId(-1);
            loadProductFromServer(productRealm);
        }
    }

    private void loadProductFromServer(ProductRealm productRealm) {
        // With a placeholder the product field is still null, so the server is always asked. A
        // cached copy that is actual and full is rendered without a request.
        if (product == null || !product.isActual() || !product.isGetFullData()) {
            serverAPI.getProductDetails(productRealm.getId(), new OnServerResponseListener() {
                @Override
                public void onResponse(String response) {
                    // The response is cached using productRealm as the base. If the result is
                    // null, updateLayout does nothing and the spinner stays.
                    product = client.cacheProductFromJson(response, productRealm);
                    updateLayout();
                    if (product != null) {
                        toolbar.setTitle(product.getName());
                        updateCartToolbar();
                    }
                }

                @Override
                public void onFailure(String message) {
                    // On failure, whatever product is already held is still rendered before the
                    // message is shown.
                    updateLayout();
                    Toast.makeText(ProductActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            updateLayout();
        }
    }

    private void updateLayout() {
        if (product != null) {
            productPagesAdapter.setProduct(product);
            // The adapter is attached only once; later calls just swap the product, so a new
            // intent reuses the same pager.
            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(productPagesAdapter);
            }
            if (isEaptekaApp) {
                tabLayout.setVisibility(View.VISIBLE);
                tabLayout.setupWithViewPager(viewPager);
            }

            updateCartToolbar();
            // The buttons are hidden for inactive products or a price below 1; for example, a
            // price of 0.5 hides them and a price of 1 shows them.
            if (!product.isActive() || product.getPrice() < 1) {
                findViewById(R.id.buttons_container).setVisibility(View.GONE);
            } else {
                findViewById(R.id.buttons_container).setVisibility(View.VISIBLE);
            }

            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (product == null) {
            return;
        }
        // Clicks are ignored once the Realm object is no longer valid.
        if (!product.isValid()) {
            return;
        }
        int viewId = view.getId();
        // The background button opens the cart when the product is already in it; otherwise it
        // adds one, just like the add button.
        if (viewId == R.id.background_button) {
            boolean productInCart = cartInteractor.getCartProductQuantity(product.getId()) > 0;
            if (productInCart) {
                startCartActivity();
            } else {
                cartInteractor.addToCart(this, product, 1);
                updateCartToolbar();
                productPagesAdapter.setProductStatus();
                eventSender.send(EventCategory.OFFER, "add_to_cart", String.valueOf(product.getId()), 0L);
            }
        } else if (viewId == R.id.add_to_cart_button) {
            cartInteractor.addToCart(this, product, 1);
            updateCartToolbar();
            productPagesAdapter.setProductStatus();
            eventSender.send(EventCategory.OFFER, "add_to_cart", String.valueOf(product.getId()), 0L);
        } else if (viewId == R.id.plus_one) {
            cartInteractor.addToCart(this, product, 1);
            updateCartToolbar();
            productPagesAdapter.setProductStatus();
            eventSender.send(EventCategory.OFFER, "count_plus", String.valueOf(product.getId()), 0L);
        } else if (viewId == R.id.minus_one) {
            cartInteractor.removeFromCart(this, product, 1, null);
            updateCartToolbar();
            productPagesAdapter.setProductStatus();
            eventSender.send(EventCategory.OFFER, "count_minus", String.valueOf(product.getId()), 0L);
        } else if (viewId == R.id.go_to_cart_button) {
            startCartActivity();
        }
    }

    /**
     * With a quantity above 0 the toolbar shows and the add button hides, and at 0 it is the
     * reverse. INVISIBLE keeps each view's space. For example, a quantity of 2 shows the toolbar
     * with the text formatted from 2.
     */
    private void updateCartToolbar() {
        boolean hasProduct = cartInteractor.getCartProductQuantity(product.getId()) > 0;
        addToCartButton.setVisibility(hasProduct ? View.INVISIBLE : View.VISIBLE);
        cartToolbar.setVisibility(hasProduct ? View.VISIBLE : View.INVISIBLE);
        String cartText = getString(R.string.product_screen_cart_quantity, cartInteractor.getCartProductQuantity(product.getId()));
        goToCartButton.setText(cartText);
        // Also refreshes the adapter's price and the drawer badge, so every cart change updates
        // them too.
        productPagesAdapter.updatePrice();
        updateMenuBadge();
    }

    private void startCartActivity() {
        Intent intent = new Intent(this, CartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        EventsImpl.getInstance().send(EventCategory.OFFER, "go_to_cart");
    }
}
