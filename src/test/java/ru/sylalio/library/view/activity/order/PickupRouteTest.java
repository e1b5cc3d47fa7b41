/*
 * Opens the pickup point list from the catalogue's drawer, picks the second point and asks for a
 * route through the picker's menu. installNavigator registers two navigation apps with
 * Robolectric's package manager, so the app's chooser dialog has targets to offer. The first route
 * goes through that dialog, and the second must skip it and use the remembered choice. Started
 * intents are read from the shadow application's queue, and each getNextStartedActivity consumes
 * one.
 */
package ru.sylalio.library.view.activity.order;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.view.activity.CatalogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Pickup points from the drawer: a route to the chosen pharmacy in the navigator the user picks once. */
@RunWith(AppTestRunner.class)
public class PickupRouteTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    /**
     * The shadow of this application records every started activity; the assertions below read
     * them from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void routesToThePointInTheNavigatorChosenOnce() {
        // These are the only two navigators registered, and with only these two the chooser is
        // expected to hide its navitel button.
        installNavigator("com.google.android.apps.maps", "google.navigation");
        installNavigator("ru.yandex.yandexnavi", "yandexnavi");
        TestAccounts.firstStart(host, ru.sylalio.pilulj.R.id.intro_choose_town_moscow);
        CatalogActivity catalog = host.front(CatalogActivity.class);
        NavigationView drawer = catalog.findViewById(R.id.navigation_drawer_view);
        // The drawer's item handler is called directly with the menu item, instead of tapping the
        // drawer.
        catalog.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_self_delivery));
        host.settle();

        // from the drawer every point of the city is listed
        Activity picker = host.front(SelfDeliveryPickerActivity.class);
        RecyclerView points = picker.findViewById(R.id.delivery_points_recycler_view);
        // Opened from the drawer, the picker lists all three points of the city, not only those
        // that take a cart.
        assertEquals(3, points.getAdapter().getItemCount());
        // Position 1 is the second point, whose coordinates appear in the route URI checked below.
        points.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();

        shadowOf(picker).clickMenuItem(R.id.start_navigator);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, chooser.findViewById(R.id.btn_navitel).getVisibility());
        chooser.findViewById(R.id.btn_google_maps).performClick();
        Intent route = shadowOf(app).getNextStartedActivity();
        // The URI is the navigator's registered scheme followed by q=latitude,longitude of the
        // chosen point, and the intent is addressed to that navigator's package.
        assertEquals("google.navigation:q=55.749,37.591", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getPackage());

        // the next route goes straight to the navigator chosen
        shadowOf(picker).clickMenuItem(R.id.start_navigator);
        // The latest dialog is not showing, which means the second tap started the route without
        // offering the chooser.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("com.google.android.apps.maps", shadowOf(app).getNextStartedActivity().getPackage());
        // The second tap started exactly one activity: after it was consumed, the queue is empty.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Registers an activity named packageName + ".RouteActivity" that handles VIEW intents with
     * the given scheme. For example, ("com.google.android.apps.maps", "google.navigation") makes
     * google.navigation: URIs resolve to that package.
     */
    private void installNavigator(String packageName, String scheme) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".RouteActivity");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Lookups made with MATCH_DEFAULT_ONLY return only filters that carry CATEGORY_DEFAULT, so
        // without this category the navigator would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(activity, filter);
    }
}
