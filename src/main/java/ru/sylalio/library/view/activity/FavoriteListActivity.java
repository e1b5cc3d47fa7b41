/*
 * Shows the user's favorites using only the local favorite count. On every resume it replaces the
 * container fragment: a product list set to the FAVORITES content type when at least one favorite
 * exists, and otherwise the empty-state fragment. Running this on resume means the view catches up
 * with favorites changed on other screens.
 */
package ru.sylalio.library.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.ContentType;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.fragment.FavoritesEmptyStateFragment;
import ru.sylalio.library.view.fragment.ProductsListFragment;

public class FavoriteListActivity extends BaseNavigationDrawerActivity {

    private void initProductsFragment() {
        Bundle args = new Bundle();
        // The list fragment gets its content type as the enum name under the "contentType" key.
        args.putString("contentType", ContentType.FAVORITES.name());

        ProductsListFragment fragment = new ProductsListFragment();
        fragment.setArguments(args);

        setFragment(fragment);
    }

    /**
     * Replaces whatever fragment is in the container; commitAllowingStateLoss lets the commit go
     * through even after the activity's state has been saved.
     */
    private void setFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.findItem(R.id.nav_favorites);
        menuItem.setChecked(true);
        // A count of zero selects the empty-state fragment.
        if(client.getFavoriteProductsCount() > 0) {
            initProductsFragment();
        }
        else {
            setFragment(new FavoritesEmptyStateFragment());
        }

        EventsImpl.getInstance().trackScreen("FavoriteListActivity");
    }
}
