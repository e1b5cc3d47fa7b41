/*
 * Two-page pager for choosing an authorization method: phone at index 0, email at index 1. getItem
 * creates a new fragment on each call, and getPageTitle gives the tab labels.
 */
package ru.sylalio.library.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.sylalio.library.view.fragment.EmailAuthorizationFragment;
import ru.sylalio.library.view.fragment.PhoneAuthorizationFragment;

public class AuthorizationMethodPagerAdapter extends FragmentPagerAdapter {

    private static final int PHONE_PAGE_INDEX = 0;
    private static final int EMAIL_PAGE_INDEX = 1;
    /**
     * Must match the number of indexes handled below.
     */
    private static final int NUMBER_OF_PAGES = 2;

    public AuthorizationMethodPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any index other than 0 yields the email fragment, whereas getPageTitle throws for
        // indexes outside 0–1.
        if (position == PHONE_PAGE_INDEX) {
            return new PhoneAuthorizationFragment();
        } else {
            return new EmailAuthorizationFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case PHONE_PAGE_INDEX:
                return "Телефон";
            case EMAIL_PAGE_INDEX:
                return "Почта";
            default:
                // Only 0 and 1 are valid, since getCount is 2.
                throw new RuntimeException("Incorrect page index");
        }
    }

    @Override
    public int getCount() {
        return NUMBER_OF_PAGES;
    }
}
