/*
 * Shows the order form as tabs over a ViewPager whose fragments come from OrderFormPagerAdapter.
 * initViews uses the cart contents and the stored region to decide whether the delivery fragment
 * is included and which page opens first. Back presses go to the adapter first, and onResume marks
 * the cart entry in the navigation drawer.
 */
package ru.sylalio.library.view.activity.order;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.OrderFormPagerAdapter;

public class OrderFormActivity extends BaseNavigationDrawerActivity {

    private OrderFormPagerAdapter adapter;

    private TabLayout tabLayout;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_order_form, activityContainer, true);

        initViews();

        // The accent and primary colours are applied only when the base activity's app flag is
        // false.
        if (!isEaptekaApp) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        navigationView.getMenu().findItem(R.id.nav_cart).setChecked(true);

        EventsImpl.getInstance().trackScreen("OrderFormActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The FAQ menu appears only when the app flag is false.
        int menuId = isEaptekaApp ? R.menu.menu_empty : R.menu.menu_faq;
        getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 1 keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);

        FragmentManager fragmentManager = getSupportFragmentManager();

        adapter = new OrderFormPagerAdapter(fragmentManager)
                .setContext(this)
                .setDeliveryFragment(isNoReceiptProductsInCartAndNoRestrictedRegions());

        viewPager.setAdapter(adapter);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);

        // Page 1 opens only when delivery is allowed and the last order was not a delivery;
        // otherwise the pager stays on page 0.
        if (isNoReceiptProductsInCartAndNoRestrictedRegions() && !preferences.getIsLastOrderWithDelivery()) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Returns false as soon as any cart item is recipe-only. An empty cart goes straight to the
     * region check, which rejects three region codes.
     */
    private boolean isNoReceiptProductsInCartAndNoRestrictedRegions() {
        for (CartItemRealm item : cartInteractor.getCart()) {
            if (item.getProduct().isRecipe_only()) return false;
        }
        return preferences.getRegionCode() != 373
                && preferences.getRegionCode() != 26685
                && preferences.getRegionCode() != 782;
    }

    @Override
    public void onBackPressed() {
        // A true result means the adapter's current page consumed the press, so the activity stays
        // open.
        if (adapter != null && adapter.onBackPressed()) return;
        super.onBackPressed();
    }
}
