/*
 * Hosts a text search screen whose toolbar search view is expanded as soon as the menu is built.
 * Submitted queries of at least three characters replace the container with a ProductsListFragment
 * in TEXT_SEARCH mode, and collapsing the search closes the activity. fillView reads the launching
 * or new intent and either submits a PARAM_QUERY through the search view or runs an ingredient
 * search by INGREDIENT_ID. While the activity is resumed, cart changes from the Realm client show
 * a top snackbar with the cart price.
 */
package ru.sylalio.library.view.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.ContentType;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClient;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseActivity;
import ru.sylalio.library.view.custom.TopSnackbar;
import ru.sylalio.library.view.fragment.ProductsListFragment;

public class TextSearchActivity extends BaseActivity {

    /**
     * Intent extra keys that fillView and onCreateOptionsMenu read from the launching intent.
     */
    public static final String PARAM_STARTS_FROM_SEARCH_ERROR_FRAGMENT = "param_search_error";
    public static final String PARAM_QUERY = "param_query";
    public static final String INGREDIENT_ID = "ingredient_id";
    public static final String INGREDIENT_NAME = "ingredient_name";
    private SearchView searchView;
    private EventsAbstract eventSender;
    /**
     * Suppresses the analytics event for the first submission after a start, such as the one
     * fillView triggers; onStop resets it.
     */
    private boolean isFirstTimeOpen = true;
    private Client client;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_appbar);
        client = RealmClientFactory.getRealmClient();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        eventSender = EventsImpl.getInstance();
        setSupportActionBar(toolbar);
        eventSender.trackScreen("TextSearchActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and cleared in onPause, so cart snackbars appear only while this
        // screen is in the foreground.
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
        client.setOnCartChangeListener(null);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent does not replace getIntent here, so a later fillView(null) still reads the
        // original launching intent.
        fillView(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem item = menu.findItem(R.id.search);
        searchView = (SearchView) item.getActionView();

        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning true for short queries marks them handled; returning false for
                // accepted ones also lets the SearchView run its default submit behaviour.
                if (query.length() < 3) {
                    Toast.makeText(TextSearchActivity.this, "Минимум 3 символа", Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    if (!isFirstTimeOpen) {
                        eventSender.send(EventCategory.SEARCH, TextSearchActivity.class.getSimpleName(), query);
                    } else {
                        isFirstTimeOpen = false;
                    }
                    searchByText(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                return false;
            }
        });
        // The expand listener is attached after this call. Its callback returns false, which would
        // veto expansion, so it does not block this first expansion.
        item.expandActionView();

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // Collapsing the search view ends the screen.
                TextSearchActivity.this.finish();
                return true;
            }
        });

        // Runs here rather than in onCreate because fillView needs searchView, which exists only
        // after the menu is inflated.
        fillView(null);

        final Intent intent = getIntent();
        // A shortcut launch (the "from" extra) starts with an empty query. Launches other than
        // from the error fragment drop focus so the keyboard stays hidden; the error-fragment
        // launch keeps it.
        if (intent.hasExtra("from")) {
            searchView.setQuery("", false);
            eventSender.send(EventCategory.SEARCH, "from_shortcut");
        } else if (!intent.hasExtra(PARAM_STARTS_FROM_SEARCH_ERROR_FRAGMENT)) {
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isFirstTimeOpen = true;
    }

    private void searchByText(final String query) {
        Bundle args = new Bundle();
        args.putString("contentType", ContentType.TEXT_SEARCH.name());
        args.putString("query", query);
        ProductsListFragment fragment = new ProductsListFragment();
        fragment.setArguments(args);
        setCurrentFragment(fragment);
    }

    /**
     * The query passed here is the ingredient id, not display text, under INGREDIENT_SEARCH mode.
     */
    private void searchByIngredient(final String query) {
        Bundle args = new Bundle();
        args.putString("contentType", ContentType.INGREDIENT_SEARCH.name());
        args.putString("query", query);
        ProductsListFragment fragment = new ProductsListFragment();
        fragment.setArguments(args);
        setCurrentFragment(fragment);
    }

    /**
     * PARAM_QUERY takes precedence over INGREDIENT_ID. An empty query is ignored, a
     * shorter-than-three one shows a toast and clears the box, and a valid one is submitted
     * through the search view. An ingredient needs both id and name: the name is shown unsubmitted
     * and the id drives the search.
     */
    private void fillView(Intent intent) {
        if (intent == null) intent = getIntent();
        if (intent.hasExtra(PARAM_QUERY)) {
            String query = intent.getExtras().getString(PARAM_QUERY);
            if (!TextUtils.isEmpty(query)) {
                if (query.length() < 3) {
                    Toast.makeText(this, "Минимум 3 символа", Toast.LENGTH_SHORT).show();
                    searchView.setQuery("", false);
                    return;
                } else {
                    if (searchView != null) searchView.setQuery(query, true);
                }
            }
        } else if (intent.hasExtra(INGREDIENT_ID)) {
            String ingredientId = intent.getExtras().getString(INGREDIENT_ID);
            String ingredientName = intent.getExtras().getString(INGREDIENT_NAME);
            if (!TextUtils.isEmpty(ingredientId) && !TextUtils.isEmpty(ingredientName)) {
                searchView.setQuery(ingredientName, false);
                searchView.clearFocus();
                searchByIngredient(ingredientId);
            }
        }
    }

    /**
     * Skips the transaction once finishing; commitAllowingStateLoss tolerates calls after the
     * state is saved.
     */
    protected void setCurrentFragment(final Fragment fragment) {
        if (!isFinishing()) {
            super.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The message is the added or removed text followed by the cart price formatted by
     * LangUtils.numberToRoubles, shown over the fragment container with the duration value 2000.
     */
    private void showTopSnackbar(boolean added) {
        String snackText;
        if (added) {
            snackText = getString(R.string.add_to_cart);
        } else {
            snackText = getString(R.string.remove_from_cart);
        }
        snackText += LangUtils.numberToRoubles(this, cartInteractor.getCartPrice());
        final TopSnackbar topSnackbar = TopSnackbar.make((ViewGroup) findViewById(R.id.activity_container), snackText, 2000);
        topSnackbar.show();
    }
}
