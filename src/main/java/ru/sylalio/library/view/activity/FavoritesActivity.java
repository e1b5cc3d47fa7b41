/*
 * Shows the user's favorites after syncing them through the favorites interactor, unlike a check
 * that only counts local data. On each resume it checks the drawer item, asks for the synced list
 * and picks the fragment inside the callback: a FAVORITES product list when the list has items, or
 * the empty state. The interactor is fetched in onCreate, which runs before the first onResume
 * that uses it.
 */
package ru.sylalio.library.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.favorites.FavoritesInteractor;
import ru.sylalio.library.interactor.favorites.FavoritesInteractorImpl;
import ru.sylalio.library.model.enums.ContentType;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.fragment.FavoritesEmptyStateFragment;
import ru.sylalio.library.view.fragment.ProductsListFragment;

public class FavoritesActivity extends BaseNavigationDrawerActivity {
    /**
     * Shared instance fetched once in onCreate.
     */
    private FavoritesInteractor favoritesInteractor;

    private void initProductsFragment() {
        Bundle args = new Bundle();
        // The list fragment reads its content type as the enum name under the "contentType" key.
        args.putString("contentType", ContentType.FAVORITES.name());

        ProductsListFragment fragment = new ProductsListFragment();
        fragment.setArguments(args);

        setFragment(fragment);
    }

    private void setFragment(Fragment fragment) {
        // commitAllowingStateLoss lets the replacement go through even if the callback arrives
        // after the activity's state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favoritesInteractor = FavoritesInteractorImpl.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.findItem(R.id.nav_favorites);
        menuItem.setChecked(true);

        // The fragment choice waits for the sync result; a null or empty list both lead to the
        // empty-state fragment.
        favoritesInteractor.getAndSyncFavorites(favorites -> {
            if(favorites != null && favorites.size() > 0) {
                initProductsFragment();
            }
            else {
                setFragment(new FavoritesEmptyStateFragment());
            }
        });

        EventsImpl.getInstance().trackScreen("FavoritesActivity");
    }
}
