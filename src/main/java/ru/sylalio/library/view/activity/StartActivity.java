/*
 * Launch screen that starts crash reporting, resolves an optional Firebase dynamic link, then
 * loads the handbook and routes to the next screen. onCreate calls getDeepLink; a missing extra, a
 * link without a token, a failed lookup, an empty or unknown link and a declined or cancelled cart
 * all fall through to resumeActivity, while an offer or an accepted cart opens its own screen.
 * resumeActivity stores the build version, runs migrations and reaches getHandbook, which sends
 * the user to region selection when no region code is stored and otherwise requests the handbook
 * and, on success or failure, calls startMainOrCatalogActivity. The inherited isEaptekaApp flag
 * chooses the migration, the region screen class, whether a tutorial may show and the final
 * screen.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.Link;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.firebase.FirebaseClientImpl;
import ru.sylalio.library.provider.preferences.AuthClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.service.PreloadIntentService;
import ru.sylalio.library.utils.MigrationUtils;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.PiluliMigrationUtils;
import ru.sylalio.library.utils.TutorialUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialActivity;

public class StartActivity extends BaseActivity {
    /**
     * Set once in onCreate and shared by the link, cart and handbook paths below.
     */
    private Client client;
    private ServerAPI serverAPI;
    private Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferencesFactory.getDefaultPreferences();
        client = RealmClientFactory.getRealmClient();
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);

        setCrashlitics();

        getDeepLink();

        // Started independently of the link and handbook flow; nothing in this class waits for it.
        PreloadIntentService.startActionSetFirebaseRomoteConfigAndLoadRelativeData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsImpl.getInstance().trackScreen("StartActivity");
    }

    private void setCrashlitics() {
        // Fabric is initialised before the user fields are set, and each field is set only when
        // the stored user has a non-empty value.
        Fabric.with(this, new Crashlytics());
        AuthClient authClient = AuthPreferencesClient.getInstance();
        if (authClient.getUser() != null) {
            String name = authClient.getUser().getName();
            String email = authClient.getUser().getEmail();
            if (! TextUtils.isEmpty(name)) Crashlytics.setUserName(name);
            if (! TextUtils.isEmpty(email)) Crashlytics.setUserEmail(email);
        }
    }

    private void getDeepLink() {
        // Without intent extras the dynamic-link lookup is skipped entirely.
        if (getIntent().getExtras() == null) {
            resumeActivity();
            return;
        }

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, data -> {
                    if (data != null) {
                        // String.valueOf turns a null link into the text "null", which has no
                        // token marker and so also leads to resumeActivity.
                        String deepLink = String.valueOf(data.getLink());
                        if (deepLink == null || !deepLink.contains("token=")) {
                            resumeActivity();
                            return;
                        }
                        // everything after "token=" is the link token
                        String fToken = deepLink.substring(deepLink.indexOf("token=") + 6);
                        // indexOf plus 6 skips the six characters of "token=", so "…?token=ab12"
                        // yields "ab12"; onURL is empty, so only onLink and onFailure move the
                        // flow on.
                        FirebaseClientImpl.getInstance().getLinkByToken(fToken, new FirebaseClientImpl.OnLinkListener() {
                            @Override
                            public void onLink(Link link) {
                                handleLink(link);
                            }

                            @Override
                            public void onURL(String link) {
                            }

                            @Override
                            public void onFailure(String reason) {
                                Toast.makeText(StartActivity.this, reason, Toast.LENGTH_SHORT).show();
                                resumeActivity();
                            }
                        });
                    } else {
                        resumeActivity();
                    }
                })
                .addOnFailureListener(this, e -> {
                    Toast.makeText(StartActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    resumeActivity();
                });
    }

    final void handleLink(Link link) {
        // Keys are product ids as strings and values are quantities; a null or empty map means
        // there is nothing to open.
        Map<String, Integer> items = link.getItems();
        if (items == null || items.size() == 0) {
            resumeActivity();
            return;
        }
        EventsAbstract events = EventsImpl.getInstance();
        // The offer path opens the product screen and does not call resumeActivity, so no handbook
        // is loaded from here.
        if (link.getType().equals("offer")) {
            startProductActivity(items);
            events.send(EventCategory.SHARING_PRODUCT, "received", "", 0);
        } else if (link.getType().equals("cart")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The message counts distinct products, not total quantity: {"12":3, "40":1} gives 2.
            builder.setMessage(getString(R.string.add_share_cart, items.keySet().size()));
            builder.setPositiveButton("Да", (dialogInterface, i) -> {
                StartActivity.this.addToCard(items);
                // Items are added to the cart first, and the cart screen opens 2000 ms later.
                StartActivity.this.startCardActivityWithDelay();
            });
            builder.setNegativeButton("Нет", (dialogInterface, i) -> {
                dialogInterface.dismiss();
                StartActivity.this.resumeActivity();
            });
            // Back or an outside tap cancels the dialog and resumes startup; the "no" button calls
            // dismiss, which does not fire this cancel listener, so resumeActivity runs once.
            builder.show().setOnCancelListener(dialogInterface -> StartActivity.this.resumeActivity());
            events.send(EventCategory.SHARING_CART, "received", "", 0);
        } else {
            resumeActivity();
        }
    }

    final void resumeActivity() {
        // VERSION_NAME is read through getBuildConfigValue and stored on every start.
        preferences.setBuildVersion((String) getBuildConfigValue(this, "VERSION_NAME"));
        // An older install's cart, region and login move over once, before the region is checked
        if (!isEaptekaApp) PiluliMigrationUtils.migratePiluli(this, serverAPI);
        // With the flag set and no region stored, getHandbook is handed to the migration as a
        // callback instead of being called here.
        if (isEaptekaApp && preferences.getRegionCode() == 0) new MigrationUtils().migrationTo300(this, this::getHandbook);
        else getHandbook();
    }

    private void startProductActivity(Map<String, Integer> items) {
        // Only the first key is used, so with several items the choice depends on the iteration
        // order of the map from getItems; a non-numeric key makes parseInt throw
        // NumberFormatException.
        Iterator<String> iterator = items.keySet().iterator();
        if (iterator.hasNext()) {
            String key = iterator.next();
            int productId = Integer.parseInt(key);
            Intent intent = new Intent(StartActivity.this, ProductActivity.class);
            intent.putExtra("extra_product", productId);
            // NEW_TASK with CLEAR_TASK clears the existing task, this activity included, so no
            // finish call is made.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            StartActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        }
    }

    private void startCardActivityWithDelay() {
        // A Handler created on the main thread posts to its looper, so the cart screen starts on
        // the UI thread after 2000 ms.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(StartActivity.this, CartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        }, 2000);
    }

    private void addToCard(Map<String, Integer> items) {
        // Each product is cached as an entry with only its id and a Date(0) timestamp, so
        // getProductById can find it before addToCart.
        ArrayList<ProductRealm> realmProductToCache = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : items.entrySet()) {
            ProductRealm productPositionRealm = new ProductRealm();
            productPositionRealm.setId(Integer.parseInt(entry.getKey()));
            productPositionRealm.setTimestamp(new Date(0));
            realmProductToCache.add(productPositionRealm);
        }
        client.cacheProductsList(realmProductToCache);

        for (Map.Entry<String, Integer> entry : items.entrySet()) {
            client.cacheProductsList(realmProductToCache);
            int productId = Integer.parseInt(entry.getKey());
            int quantity = entry.getValue();
            ProductRealm productRealm = client.getProductById(productId);
            cartInteractor.addToCart(null, productRealm, quantity);
        }
    }

    private void getHandbook() {
        // A region code of 0 means no region has been chosen yet.
        int regionCode = preferences.getRegionCode();
        if (regionCode == 0) {

            Intent intent = new Intent();
            // Defaults to the region screen in this package; when the flag is false another class
            // is looked up by name, and the default is kept if it is absent.
            Class clazz = SelectCityActivity.class;
            if (isEaptekaApp == false) {
                try {
                    clazz = Class.forName("ru.sylalio.pilulj.view.activity.SelectCityActivity");
                } catch (ClassNotFoundException ignored) {
                }
            }
            intent.setClass(this, clazz);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            // reload cities when none are cached or the cached ones are older than 15 days
            boolean toggle = client.getCities().size() > 0 && client.getCities().first().getTimestamp() != null && client.getCities().first().getTimestamp().getTime() + Constants.UPDATE_CITIES_INTERVAL_IN_MILLS < new Date().getTime() || client.getCities().size() == 0 || client.getCities().first().getTimestamp() == null;
            serverAPI.getHandbook(toggle, false, new OnServerResponseListener() {
                @Override
                public void onResponse(String response) {
                    // Same storing order as the region screen, without clearing old data, plus
                    // caching of messages from the response.
                    client.putHandbookFromJson(response);
                    String cartToken = ParsingUtils.parseCartToken(response);
                    preferences.setCartToken(cartToken);
                    MessagesInteractorImpl messagesInteractor = MessagesInteractorImpl.getInstance();
                    messagesInteractor.cacheMessagesFromJson(response);
                    ParsingUtils.parseAndCacheDailyOffers(response, client, preferences);
                    startMainOrCatalogActivity(response);
                }

                @Override
                public void onFailure(String reason) {
                    Toast.makeText(StartActivity.this, reason, Toast.LENGTH_LONG).show();
                    // A failed request does not block startup; passing null means no response body
                    // is kept in the session.
                    startMainOrCatalogActivity(null);
                }
            });
        }
    }

    private boolean showTutorial() {
        TutorialUtils tutorialUtils = new TutorialUtils();
        // Starts TutorialActivity when any tutorial is pending but does not finish; the caller
        // does that.
        if (tutorialUtils.getTutorials().size() > 0) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return true;
        } else {
            return false;
        }
    }

    private void startMainOrCatalogActivity(String response) {
        // The tutorial is offered only when the flag is false, and when it is shown neither the
        // response nor the next screen is handled here.
        if (! isEaptekaApp && showTutorial()) {
            finish();
            return;
        }
        if (response != null)
            SessionPreferences.getInstance().responseBody = response;
        // The flag picks MainActivity or CatalogActivity, opened without animation with this
        // screen finished.
        Intent intent = new Intent(this, isEaptekaApp ? MainActivity.class : CatalogActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
