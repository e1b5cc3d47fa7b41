/*
 * Navigation-drawer screen that inflates the profile layout into the shared container and logs a
 * screen view on each resume.
 */
package ru.sylalio.library.view.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class LoginActivity extends BaseNavigationDrawerActivity {

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        // The profile layout is attached to the drawer's container, so the drawer stays around it.
        getInflater().inflate(R.layout.activity_profile, container, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsImpl.getInstance().trackScreen("LoginActivity");
    }
}
