/*
 * Navigation-drawer screen that inflates the static delivery layout into the shared container. On
 * each resume it marks the delivery drawer item as checked and logs a screen view.
 */
package ru.sylalio.library.view.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class DeliveryActivity extends BaseNavigationDrawerActivity {

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        // The layout is attached to the container, so its views become children of the drawer
        // screen.
        getInflater().inflate(R.layout.activity_delivery, container, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.findItem(R.id.nav_delivery);
        menuItem.setChecked(true);
        EventsImpl.getInstance().trackScreen("DeliveryActivity");
    }
}
