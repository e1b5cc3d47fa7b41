/*
 * Supplies the order form's pager with either two pages (delivery at position 0, self-delivery at
 * 1) or only the self-delivery page, depending on the flag set by setDeliveryFragment. Both
 * fragments are created once in the constructor and reused. setContext must be called before
 * titles are requested, because getPageTitle reads strings through it.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.sylalio.library.R;
import ru.sylalio.library.view.fragment.DeliveryFragment;
import ru.sylalio.library.view.fragment.SelfDeliveryFragment;

public class OrderFormPagerAdapter extends FragmentPagerAdapter {

    private static final int NUMBER_OF_PAGES = 2;

    private static final int DELIVERY_PAGE_INDEX = 0;
    private static final int SELF_DELIVERY_PAGE_INDEX = 1;

    private DeliveryFragment deliveryFragment;
    private SelfDeliveryFragment selfDeliveryFragment;
    private boolean isDeliveryNeeded;
    private Context context;

    public OrderFormPagerAdapter(final FragmentManager fm) {
        super(fm);

        deliveryFragment = new DeliveryFragment();
        selfDeliveryFragment = new SelfDeliveryFragment();
    }

    public OrderFormPagerAdapter setContext(final Context context) {
        this.context = context;
        return this;
    }

    public OrderFormPagerAdapter setDeliveryFragment(final boolean delivery) {
        this.isDeliveryNeeded = delivery;
        return this;
    }

    @Override
    public Fragment getItem(int position) {
        // With delivery off there is a single page, so every position yields the self-delivery
        // fragment.
        if (!isDeliveryNeeded) {
            return selfDeliveryFragment;
        }

        return position == DELIVERY_PAGE_INDEX
                ? deliveryFragment
                : selfDeliveryFragment;
    }

    @Override
    public int getCount() {
        // The count must agree with getItem and getPageTitle: 2 with delivery, otherwise 1.
        return isDeliveryNeeded ? NUMBER_OF_PAGES : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (!isDeliveryNeeded) {
            return context.getString(R.string.order_form_screen_self_delivery_title);
        }

        switch (position) {
            case DELIVERY_PAGE_INDEX:
                return context.getString(R.string.order_form_screen_delivery_title);
            case SELF_DELIVERY_PAGE_INDEX:
                return context.getString(R.string.order_form_screen_self_delivery_title);
            default:
                // Reached only with delivery on and a position other than 0 or 1.
                throw new RuntimeException("Incorrect page number");
        }
    }

    public boolean onBackPressed() {
        // Passes on whether the delivery fragment handled the back press.
        if (deliveryFragment != null) {
            return deliveryFragment.onBackPressed();
        }

        return false;
    }
}
