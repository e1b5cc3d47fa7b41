/*
 * Base activity that wraps each screen in a side navigation drawer with a toolbar holding cart and
 * search actions. onCreate gets the shared singletons (storage client, preferences, auth,
 * analytics, messages) before it inflates the wrapper layout, because initViews reads auth and
 * preference data to fill the drawer. onResume resets the drawer and registers listeners on the
 * storage client, which then drive badge refreshes and cart snackbars. onPause unregisters them.
 * Drawer and toolbar selections lead to startActivityByClass, which adds screen-specific intent
 * flags and extras. Many branches depend on the inherited isEaptekaApp flag, which picks between
 * two drawer layouts and sets of menu items.
 */
package ru.sylalio.library.view.activity.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.actionitembadge.library.utils.BadgeStyle;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.interactor.messages.MessagesInteractor;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.WebViewURLs;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClient;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.CartActivity;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.FavoritesActivity;
import ru.sylalio.library.view.activity.MainActivity;
import ru.sylalio.library.view.activity.MessagesListActivity;
import ru.sylalio.library.view.activity.OrderHistoryListActivity;
import ru.sylalio.library.view.activity.ProductActivity;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.SelectCityActivity;
import ru.sylalio.library.view.activity.WebViewActivity;
import ru.sylalio.library.view.activity.auth.AuthorizationActivity;
import ru.sylalio.library.view.activity.auth.ConfirmSMSCodeActivity;
import ru.sylalio.library.view.activity.chat.WebimChatActivity;
import ru.sylalio.library.view.activity.contact.ContactsActivity;
import ru.sylalio.library.view.activity.order.SelfDeliveryPickerActivity;
import ru.sylalio.library.view.activity.search.TextSearchActivity;
import ru.sylalio.library.view.custom.TopSnackbar;

/**
 * Subclasses put their own content inside the wrapper layout's activity_content view and must
 * supply getClassName. That name is used as an analytics label and to detect the main screen.
 */
public abstract class BaseNavigationDrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    protected EventsAbstract eventSender;
    protected Client client;
    protected Toolbar toolbar;
    protected DrawerLayout drawer;
    protected NavigationView navigationView;
    /**
     * The content view that is shifted sideways while the drawer slides, so the screen appears
     * pushed aside rather than covered.
     */
    private View activityContent;
    protected Preferences preferences;
    private AuthPreferencesClient authClient;
    /**
     * Stays null until onCreateOptionsMenu runs, so any code that touches the toolbar badge must
     * check it first.
     */
    private Menu menu;
    /**
     * Read only when a search is submitted; when false, submits are consumed and ignored without
     * starting a search.
     */
    private boolean isTextSearchEnabled = true;
    private MessagesInteractor messagesInteractor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // for requestFeature to work correctly we need to call it before setContentView
        // or setSupportActionBar()
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // These singletons must be ready before setContentView and initViews below, because
        // initViews reads the auth user and the region code from them.
        client = RealmClientFactory.getRealmClient();
        messagesInteractor = MessagesInteractorImpl.getInstance();
        preferences = PreferencesFactory.getDefaultPreferences();
        authClient = AuthPreferencesClient.getInstance();
        eventSender = EventsImpl.getInstance();


        setContentView(R.layout.navigation_drawer_activity_wrapper);
        initViews();
    }

    /**
     * Only passes the call through. onCreate already installs the drawer wrapper layout, so
     * another call from a subclass would replace it and leave the views found in initViews
     * detached.
     */
    @Deprecated
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is closed here without animation, so no slide callback may come to move the
        // content back. Setting x to 0 undoes any offset left from an earlier slide.
        activityContent.setX(0);
        drawer.closeDrawer(GravityCompat.START, false);
        // Rebuilds the toolbar menu so that the cart badge and sum reflect changes made on other
        // screens.
        invalidateOptionsMenu();
        updateBadges();
        setMenuDelivery();
        // While the screen is in the foreground, any badge change in storage reruns updateBadges.
        // onPause clears this listener again.
        client.setOnBadgesChangeListener(this::updateBadges);
        client.setOnCartChangeListener(new RealmClient.OnCartChangeListener() {
            @Override
            public void addedToCart() {
                showTopSnackbar(true);
            }

            @Override
            public void removedFromCart() {
                showTopSnackbar(false);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        client.setOnBadgesChangeListener(null);
        client.setOnCartChangeListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cart_and_search, menu);
        // The cart quantity and price come from the inherited cart interactor, and the price is
        // formatted as roubles for the toolbar badge.
        int cartCount = cartInteractor.getCartProductsQuantity();
        String cartSum = LangUtils.numberToRoubles(this, cartInteractor.getCartPrice());
        MenuItem cartMenuItem = menu.findItem(R.id.cart);
        setToolbarCartCounter(cartMenuItem, cartCount, cartSum);

        MenuItem myActionMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so a disabled search does nothing at
                // all.
                if (!isTextSearchEnabled) {
                    return true;
                }
                return startTextSearch(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default behaviour; a
                // search starts only on submit.
                return false;
            }
        });
        return true;
    }

    public void setTextSearchEnabled(boolean textSearchEnabled) {
        this.isTextSearchEnabled = textSearchEnabled;
    }

    /**
     * Returns true when it rejects the query and shows a toast, for example "ab" with length 2,
     * and false after it launches the search screen. The length check happens first, so short
     * queries send no analytics event and leave the keyboard open.
     */
    protected boolean startTextSearch(String query) {
        if (query.length() < 3) {
            Toast.makeText(this, "Минимум 3 символа", Toast.LENGTH_LONG).show();
            return true;
        }
        // Logs the query under the subclass's getClassName label before it navigates away.
        eventSender.send(EventCategory.SEARCH, getClassName(), query);
        hideKeyboard();
        Intent i = new Intent(this, TextSearchActivity.class);
        i.putExtra("param_query", query);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.starting_activity_slide_out);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Cart opens a new screen with the slide animation. The faq item opens the delivery web
        // page. Both paths still pass the item to super.
        if (id == R.id.cart) {
            startActivity(new Intent(BaseNavigationDrawerActivity.this, CartActivity.class));
            overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        } else if (id == R.id.faq) {
            startActivityByClass(WebViewActivity.class, WebViewURLs.DELIVERY);
            eventSender.send(EventCategory.MENU, "Delivery");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        /*
         Hide keyboard if it comes to the screen by default
        */
        if (!(this instanceof ConfirmSMSCodeActivity) && !(this instanceof AuthorizationActivity)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Refreshes the toolbar cart badge from outside the menu lifecycle. It does nothing until the
     * menu exists and holds a cart item.
     */
    public void updateMenuBadge() {
        if (menu == null) {
            return;
        }
        MenuItem cartMenuItem = menu.findItem(R.id.cart);
        if (cartMenuItem == null) {
            return;
        }
        int cartCount = cartInteractor.getCartProductsQuantity();
        String cartSum = LangUtils.numberToRoubles(this, cartInteractor.getCartPrice());
        setToolbarCartCounter(cartMenuItem, cartCount, cartSum);
    }

    /**
     * Central launcher for drawer and header navigation. A null class is ignored, which is how
     * unmatched drawer items and failed reflective lookups end up doing nothing.
     */
    protected void startActivityByClass(Class cls, @Nullable WebViewURLs type) {
        if (cls == null) {
            return;
        }
        Intent i = new Intent(this, cls);
        // CLEAR_TOP removes the screens stacked above an existing main screen, so going to main
        // does not pile up copies.
        if (cls.equals(MainActivity.class)) {
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // These two screens are told they were opened from the menu through a boolean extra.
        if (cls.equals(SelfDeliveryPickerActivity.class) || cls.equals(OrderHistoryListActivity.class)) {
            i.putExtra("callFromMenu", true);
        }
        // WebViewActivity reads the page to show from the URL_type extra. Without it, no page type
        // is passed.
        if (type != null) {
            i.putExtra("URL_type", type);
        }
        BaseNavigationDrawerActivity.this.startActivity(i);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        // The chat screen closes itself after navigating, so it is removed from the back stack.
        if (this instanceof WebimChatActivity) {
            finish();
        }
    }

    /**
     * Delegates with the product's id. A null product would throw here.
     */
    public void startProductActivity(ProductRealm product) {
        startProductActivity(product.getId());
    }

    /**
     * The product id goes into the extra_product extra for ProductActivity to read.
     */
    protected void startProductActivity(int product) {
        Intent i = new Intent(this, ProductActivity.class);
        i.putExtra("extra_product", product);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }

    private void initViews() {
        activityContent = findViewById(R.id.activity_content);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This compares the string returned by the subclass, so a main screen must return exactly
        // MainActivity to lose its toolbar. The toolbar is then not set as the action bar, but the
        // drawer toggle below still receives it.
        if (getClassName().equals("MainActivity")) {
            toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(toolbar);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        navigationView = (NavigationView) findViewById(R.id.navigation_drawer_view);

        navigationView.setNavigationItemSelectedListener(this);

        /*
         Set version and city label in navigation menu
        */

        setMenuCity();
        // The version text reads VERSION_NAME through the inherited getBuildConfigValue. A second
        // line is appended when the current user is flagged as an employee.
        String version = "Версия: " + getBuildConfigValue(this, "VERSION_NAME");

        if (authClient.getUser() != null && authClient.getUser().isEmployee()) {
            version += "\nСотрудник EAPTEKA";
        }
        TextView menuVesion;
        // The version label sits in different places in the two layouts: inside a menu item's
        // action view when the flag is set, and directly in the drawer otherwise.
        if (isEaptekaApp) {
            menuVesion = (TextView) navigationView.getMenu().findItem(R.id.nav_version).getActionView().findViewById(R.id.menu_version);
        } else {
            menuVesion = (TextView) drawer.findViewById(R.id.menu_version);
        }
        menuVesion.setText(version);

        /*
        Add My Profile to header
         */
        if (isEaptekaApp) {
            // Only builds with the flag set get a profile header, which is inflated at runtime. It
            // is then fetched as header view 0.
            navigationView.inflateHeaderView(R.layout.navigation_header);

            View headerView = navigationView.getHeaderView(0);
            LinearLayout header = (LinearLayout) headerView.findViewById(R.id.header);
            TextView textView = (TextView) headerView.findViewById(R.id.user_name);

            // Get pixels density
            float scale = getResources().getDisplayMetrics().density;

            // Change size of ImageView in navigation header
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ImageView headerImage = (ImageView) header.findViewById(R.id.header_image);

                int dim = (int) (24 * scale + 0.5f);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dim, dim);

                int sidePadding = (int) (16 * scale + 0.5f);  // 16dp in pixels
                int topPadding = (int) (40 * scale + 0.5f);  // 40dp in pixels

                // The right margin of 21dp differs from the 16dp side padding used on the left and
                // bottom.
                imgParams.setMargins(sidePadding, topPadding, (int) (21 * scale + 0.5f), sidePadding);
                headerImage.setLayoutParams(imgParams);

                // Change margin of textView in navigation header
                LinearLayout.LayoutParams textParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                int textY = (int) (42 * scale + 0.5f); // 42dp in pixels
                textParams.setMargins(0, textY, 0, 0);
                textView.setLayoutParams(textParams);
            }

            // Shows the user's name when it is non-empty, otherwise the formatted phone. When
            // neither is available, or the user is not authorized, the label keeps the layout's
            // default text.
            if (authClient.isUserAuthorized()) {

                User user = authClient.getUser();
                if (user != null) {
                    String userName = user.getName();
                    String userPhone = user.getPhone();
                    if (userName != null && userName.length() > 0) {
                        textView.setText(userName);
                    } else if (userPhone != null && userPhone.length() > 0){
                        textView.setText(LangUtils.formatPhoneNumber(userPhone));
                    }
                }
            }

            // Clicking the header while already on the profile screen only closes the drawer
            // instead of stacking another profile screen.
            header.setOnClickListener((view) -> {
                eventSender.send(EventCategory.MENU, "Profile");
                if (BaseNavigationDrawerActivity.this.getClass().equals(ProfileActivity.class))
                    drawer.closeDrawer(GravityCompat.START);
                else
                    startActivityByClass(ProfileActivity.class, null);
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawer.setElevation(0f);

        // Create custom Toggle

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                // Pins the toggle icon to its closed position after opening, so the icon never
                // animates toward the arrow.
                super.onDrawerSlide(drawerView, 0);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Passing 0 instead of slideOffset keeps the toggle icon still. The content view
                // follows the drawer's edge instead: with a 300 px drawer at offset 0.5 it moves
                // 150 px right.
                super.onDrawerSlide(drawerView, 0);
                activityContent.setX(slideOffset * drawerView.getWidth());
            }
        };

        drawer.addDrawerListener(toggle);
        // Syncs the toggle icon with the drawer's current state once the listener is attached.
        toggle.syncState();
    }

    /**
     * Refreshes every drawer indicator from current storage, preferences and auth state. It is
     * called on resume and again on each badge change while the listener is set.
     */
    private void updateBadges() {
        setCartCounter();
        setFavoritesCounter();
        setMenuCity();
        setMenuDelivery();
        setMenuOrdersHistory();
        setMenuMessagesHistory();
    }

    private void showTopSnackbar(boolean addedToCart) {
        // The main screen and the cart screen never show the cart snackbar.
        if (this instanceof MainActivity || this instanceof CartActivity) {
            return;
        }
        String message = addedToCart ? getString(R.string.add_to_cart) : getString(R.string.remove_from_cart);
        String cartSum = LangUtils.numberToRoubles(this, cartInteractor.getCartPrice());
        // The message is the add or remove string followed directly by the formatted cart total,
        // shown in the activity_container view with 2000 passed as its duration.
        TopSnackbar.make((ViewGroup) findViewById(R.id.activity_container), message + cartSum, 2000).show();
    }

    @SuppressLint("SetTextI18n")
    protected void setCartCounter() {
        int count = cartInteractor.getCartProductsQuantity();
        TextView view = (TextView) navigationView.getMenu().findItem(R.id.nav_cart).getActionView().findViewById(R.id.count);
        // Zero uses INVISIBLE rather than GONE, so the counter keeps its space in the menu row.
        if (count == 0) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText("" + count);
        }
        // Only builds without the flag show the cart price in the drawer. The price view may be
        // absent from the layout, hence the null check.
        if (isEaptekaApp) return;
        String cartSum = LangUtils.numberToRoubles(this, cartInteractor.getCartPrice());
        TextView menuPrice = (TextView) navigationView.getMenu().findItem(R.id.nav_cart).getActionView().findViewById(R.id.cart_price);
        if (menuPrice != null) {
            // An empty cart shows an empty price instead of a zero sum.
            menuPrice.setText(count > 0 ? cartSum : "");
        }
    }

    @SuppressLint("SetTextI18n")
    protected void setFavoritesCounter() {
        // Favorites are counted directly through the storage client, unlike the cart, which goes
        // through the cart interactor.
        int count = client.getFavoriteProductsCount();
        TextView view = (TextView) navigationView.getMenu().findItem(R.id.nav_favorites).getActionView().findViewById(R.id.count);
        if (count == 0) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText("" + count);
        }
    }

    protected void setMenuCity() {
        // The city row exists only when the flag is set. Its label is the region name looked up
        // from the stored region code.
        if (!isEaptekaApp) return;
        TextView view = (TextView) navigationView.getMenu().findItem(R.id.nav_city).getActionView().findViewById(R.id.menu_city);
        view.setText(Constants.getRegionNameByCode(preferences.getRegionCode()));
    }

    protected void setMenuDelivery() {
        MenuItem deliveryItem = navigationView.getMenu().findItem(R.id.nav_delivery);
        String name = "Доставка";
        // Region code 672 gets an extended delivery title, and any other region gets the plain
        // title.
        if (preferences.getRegionCode() == 672) name = "Доставка 24/7";
        deliveryItem.setTitle(name);

        // The delivery item is hidden for region codes 373, 26685 and 782 and shown for every
        // other code.
        deliveryItem.setVisible(
                preferences.getRegionCode() != 373 && preferences.getRegionCode() != 26685 && preferences.getRegionCode() != 782);
    }

    private void setMenuOrdersHistory() {
        if (!isEaptekaApp) return;
        // The order history item is visible exactly when the user is authorized.
        if (authClient.isUserAuthorized())
            navigationView.getMenu().findItem(R.id.nav_orders_history).setVisible(true);
        else
            navigationView.getMenu().findItem(R.id.nav_orders_history).setVisible(false);
    }

    private void setMenuMessagesHistory() {
        if (!isEaptekaApp) return;
        // The messages item needs both an authorized user and at least one locally stored message.
        // The unread counter is refreshed only when the item is shown.
        if (authClient.isUserAuthorized() && messagesInteractor.getLocalMessagesCount() > 0) {
            navigationView.getMenu().findItem(R.id.nav_messages).setVisible(true);
            setMessagesCounter();
        } else
            navigationView.getMenu().findItem(R.id.nav_messages).setVisible(false);
    }

    protected void setMessagesCounter() {
        if (!isEaptekaApp) return;
        // The count shown is the number of unread messages, not the local total used for
        // visibility above.
        int count = messagesInteractor.getUnreadMessagesCount();
        TextView view = (TextView) navigationView.getMenu().findItem(R.id.nav_messages).getActionView().findViewById(R.id.count);
        if (count == 0) {
            view.setVisibility(View.INVISIBLE);
        } else {
            String countText = String.valueOf(count);
            view.setVisibility(View.VISIBLE);
            view.setText(countText);
        }
    }

    /**
     * Updates both the drawer price, in builds without the flag, and the toolbar cart icon. The
     * badge draws the quantity over the item's icon when it is above zero and is hidden at zero.
     */
    protected void setToolbarCartCounter(MenuItem toolbarMenuItem, int cartQuantity, String cartSum) {
        // The badge uses a custom layout, two red shades, white text, and 16 as the size argument
        // of BadgeStyle.
        BadgeStyle badgeStyle = new BadgeStyle(BadgeStyle.Style.DEFAULT, R.layout.menu_custom_badge, Color.parseColor("#FF4444"), Color.parseColor("#CC0000"), Color.WHITE, 16);
        if (!isEaptekaApp) {
            TextView menuPrice = (TextView) navigationView.getMenu().findItem(R.id.nav_cart).getActionView().findViewById(R.id.cart_price);
            if (menuPrice != null) {
                menuPrice.setText(cartQuantity > 0 ? cartSum : "");
            }
        }
        if (cartQuantity > 0) {
            ActionItemBadge.update(this, toolbarMenuItem, toolbarMenuItem.getIcon(), badgeStyle, cartQuantity);
        } else {
            ActionItemBadge.hide(toolbarMenuItem);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // cls and urlType start as null, and each branch below fills in the target. If no branch
        // matches, for example the feedback item, cls stays null and startActivityByClass returns
        // without doing anything.
        Class cls = null;
        WebViewURLs urlType = null;
        int navId = item.getItemId();
        // Two drawer layouts share the ids nav_main_or_piluli_profile and
        // nav_contacts_or_piluli_send_email. The flag decides whether they open the main or
        // contacts screens, or the profile screen and email feedback.
        if (isEaptekaApp) {
            if (navId == R.id.nav_orders_history) {
                cls = OrderHistoryListActivity.class;
                eventSender.send(EventCategory.MENU, "OrdersHistory");
            } else if (navId == R.id.nav_city) {
                showChangeCityDialog();
                eventSender.send(EventCategory.MENU, "ChangeCity");
                // Choosing a city shows a confirmation dialog and returns early, so the drawer
                // stays open and no activity starts from here.
                return true;
            } else if (navId == R.id.nav_main_or_piluli_profile) {
                cls = MainActivity.class;
                eventSender.send(EventCategory.MENU, "Main");
            } else if (navId == R.id.nav_messages) {
                cls = MessagesListActivity.class;
                eventSender.send(EventCategory.MENU, "Messages");
            } else if (navId == R.id.nav_payments) {
                urlType = WebViewURLs.PAYMENT;
                cls = WebViewActivity.class;
                eventSender.send(EventCategory.MENU, "Payments");
            } else if (navId == R.id.nav_contacts_or_piluli_send_email) {
                cls = ContactsActivity.class;
                eventSender.send(EventCategory.MENU, "Contacts");
            }
        } else {
            Class aClass;
            String PACKAGE_NAME = BaseNavigationDrawerActivity.this.getPackageName();
            // The reminders id is looked up by name at runtime, and getIdentifier returns 0 when
            // no such resource exists in the current package.
            int navRemindersId = BaseNavigationDrawerActivity.this.getResources().getIdentifier("nav_reminders", "id", PACKAGE_NAME);
            if (navId == R.id.nav_contacts_or_piluli_send_email) {
                sendFeedback();
            } else if (navId == R.id.nav_main_or_piluli_profile) {
                cls = ProfileActivity.class;
                eventSender.send(EventCategory.MENU, "Main");
            } else if (navId == navRemindersId) {
                aClass = null;
                try {
                    // The reminders screen is loaded by class name through reflection. If it
                    // cannot be found, aClass stays null and the tap starts nothing.
                    Class myclass = Class.forName("ru.sylalio.pilulj.view.activity.EditRemindersActivity");
                    aClass = myclass;
                } catch (ClassNotFoundException e) {
                }
                cls = aClass;
                eventSender.send(EventCategory.MENU, "SelfDelivery");
            }
        }
        // These items exist in both layouts and are matched after the flag-specific branches, so
        // they set cls for either build.
        if (navId == R.id.nav_catalog) {
            cls = CatalogActivity.class;
            eventSender.send(EventCategory.MENU, "Catalog");
        } else if (navId == R.id.nav_cart) {
            cls = CartActivity.class;
            eventSender.send(EventCategory.MENU, "Cart");
        } else if (navId == R.id.nav_favorites) {
            cls = FavoritesActivity.class;
            eventSender.send(EventCategory.MENU, "Favorites");
        } else if (navId == R.id.nav_delivery) {
            cls = WebViewActivity.class;
            urlType = WebViewURLs.DELIVERY;
            eventSender.send(EventCategory.MENU, "Delivery");
        } else if (navId == R.id.nav_self_delivery) {
            cls = SelfDeliveryPickerActivity.class;
            eventSender.send(EventCategory.MENU, "SelfDelivery");
        } else if (navId == R.id.nav_about) {
            cls = WebViewActivity.class;
            urlType = WebViewURLs.ABOUT_COMPANY;
            eventSender.send(EventCategory.MENU, "AboutCompany");
        }

        // Only close the drawer if the selected activity is already open
        if (this.getClass().equals(cls) && !this.getClass().equals(WebViewActivity.class)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            startActivityByClass(cls, urlType);
            // After a new web page screen is launched from a web view, the current one is blanked.
            if (this.getClass().equals(WebViewActivity.class)) {
                ((WebViewActivity) this).setBlankPage();
            }
        }

        return true;
    }

    /**
     * The negative button has an empty handler, so it only dismisses the dialog.
     */
    private void showChangeCityDialog() {
        BaseNavigationDrawerActivity context = this;
        new android.support.v7.app.AlertDialog.Builder(BaseNavigationDrawerActivity.this)
                .setMessage("Вы хотите сменить город?")
                .setNegativeButton("Отмена", (DialogInterface.OnClickListener) (dialog, which) -> {
                })
                .setPositiveButton("Да", (DialogInterface.OnClickListener) (dialog, which) -> {
                    // Defaults to this module's city picker. When the application's package name
                    // matches a specific value, a class of the same name in that package is loaded
                    // instead, and the default is kept if that lookup fails.
                    Class cls = SelectCityActivity.class;
                    if ("ru.sylalio.pilulj".equals(context.getApplicationInfo().packageName)) {
                        try {
                            cls = Class.forName("ru.sylalio.pilulj.view.activity.SelectCityActivity");
                        } catch (ClassNotFoundException e) {
                        }
                    }
                    // The call goes through the captured activity, so the launch uses its flags
                    // and animation and closes the chat screen if the activity is the chat.
                    context.startActivityByClass(cls, null);
                })
                .show();
    }

    /**
     * Builds a mailto URI with an encoded subject and a body taken from the application's
     * getSystemInfo. Uri.encode percent-escapes Cyrillic text, spaces and line breaks so the URI
     * stays valid.
     */
    public void sendFeedback() {
        PharmaApp application = (PharmaApp) getApplication();
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:"
                        + "feedback@mail.example"
                        + "?subject=" + Uri.encode("Обратная связь для команды SylaLio")
                        + "&body=" + Uri.encode(application.getSystemInfo())
                ));
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        startActivity(Intent.createChooser(emailIntent, "E-mail"));
    }

    /**
     * The returned string labels search analytics events and must equal MainActivity exactly on
     * the main screen for initViews to hide the toolbar.
     */
    public abstract String getClassName();
}
