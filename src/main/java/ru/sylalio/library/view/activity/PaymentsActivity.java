/*
 * Shows a static payments page: onCreate inflates its layout into the base activity container.
 * onResume marks the payments item in the navigation menu and reports the screen view to
 * analytics.
 */
package ru.sylalio.library.view.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class PaymentsActivity extends BaseNavigationDrawerActivity
{

    @Override
    public String getClassName()
    {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        // Attaching to the base container puts the page inside the navigation-drawer layout.
        getInflater().inflate(R.layout.activity_payments, container, true);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Check icon in Navigation Menu...
        navigationView.getMenu().findItem(R.id.nav_payments).setChecked(true);

        EventsImpl.getInstance().trackScreen("PaymentsActivity");
    }
}
