/*
 * Hosts DeliveryPickerFragment in the top layout and offers back presses to it first. onCreate
 * reuses the fragment the fragment manager already holds, for example after the activity is
 * recreated, and adds a new one only when none is found, so the fragment is never added twice.
 */
package ru.sylalio.library.view.activity.order;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.fragment.DeliveryPickerFragment;

public class DeliveryPickerActivity extends BaseNavigationDrawerActivity {

    private DeliveryPickerFragment deliveryPickerFragment;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_delivery_picker, activityContainer, true);

        deliveryPickerFragment = (DeliveryPickerFragment) getSupportFragmentManager().findFragmentById(R.id.top_layout);
        if (deliveryPickerFragment == null) {
            deliveryPickerFragment = new DeliveryPickerFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.top_layout, deliveryPickerFragment)
                    .commit();
        }

        if (!isEaptekaApp) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventsImpl.getInstance().trackScreen("DeliveryPickerActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // A true result means the fragment handled the press itself; only a false result, or a
        // missing fragment, lets the default back behaviour close the screen.
        if (deliveryPickerFragment != null && deliveryPickerFragment.onBackPressed()) return;
        super.onBackPressed();
    }
}
