/*
 * Hosts the login screen as tabs backed by AuthorizationMethodPagerAdapter inside the
 * navigation-drawer shell. When the launching intent carries a "param_email" extra, the pager
 * opens on its second tab and the email is stored in SessionPreferences.recoveryEmail for that tab
 * to read. onResume hides the soft keyboard and records the screen view.
 */
package ru.sylalio.library.view.activity.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.AuthorizationMethodPagerAdapter;

public class AuthorizationActivity extends BaseNavigationDrawerActivity {

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout container = findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_authorization, container, true);
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.pager);

        AuthorizationMethodPagerAdapter adapter = new AuthorizationMethodPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);

        // With no extras at all, getExtras() returns null and the resulting exception is caught,
        // so the pager stays on its first tab; an extras bundle without the key still switches
        // tabs and stores null.
        try {
            String emailRecovery = getIntent().getExtras().getString("param_email");

            viewPager.setCurrentItem(1);
            SessionPreferences.getInstance().recoveryEmail = emailRecovery;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Toggling with HIDE_IMPLICIT_ONLY closes a keyboard opened implicitly while a view holds
        // focus.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }

        EventsImpl.getInstance().trackScreen("AuthorizationActivity");
    }

    /**
     * Returning true makes the empty menu show, so the drawer base's action bar items are replaced
     * by none.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);

        return true;
    }
}
