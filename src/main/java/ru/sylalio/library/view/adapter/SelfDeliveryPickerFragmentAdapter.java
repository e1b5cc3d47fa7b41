/*
 * Keeps one set of pickup data, made up of the points, the dates keyed by point id and the
 * selected point, and sends it to both the list page and the map page. setData stores this set and
 * forwards it, so fragments taken over later can be filled from the same cache. A selection made
 * in the list goes both to the outside listener and to the map, which marks the point. Tab changes
 * and location requests are forwarded only to the map fragment. setContext has to be called before
 * the pager asks for page titles.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.view.fragment.SelfDeliveryListPickerFragment;
import ru.sylalio.library.view.fragment.SelfDeliveryMapPickerFragment;

/**
 * Two-page pager (list, map) over the same pickup points. Both fragments are created once and
 * handed out by getItem on every request. Pages that the FragmentManager already holds, as when the
 * screen comes back, are taken over in instantiateItem and given the current data.
 */
public class SelfDeliveryPickerFragmentAdapter extends FragmentPagerAdapter
{
    private static final int LIST_PAGE_INDEX = 0;
    public static final int MAP_PAGE_INDEX = 1;

    private static final int NUMBER_OF_PAGES = 2;

    private Context context;
    /**
     * Kept in a field so that the same listener can be attached again to a list fragment that is
     * taken over later.
     */
    private OnListItemSelectedListener onListItemSelectedListener;

    /**
     * instantiateItem may replace this with the instance the FragmentManager already holds, so
     * later calls reach the fragment that is actually on screen.
     */
    private SelfDeliveryListPickerFragment fragmentList;
    private SelfDeliveryMapPickerFragment fragmentMap;

    /**
     * Null until setData runs; instantiateItem checks this before filling a fragment it has taken
     * over.
     */
    private RealmResults<PointRealm> pointRealms;
    private HashMap<String, Date> selfdeliveryDates;
    private PointRealm selectedPoint;





    public SelfDeliveryPickerFragmentAdapter(FragmentManager fm)
    {
        super(fm);
        this.context = null;
        this.onListItemSelectedListener = null;
        this.fragmentList = new SelfDeliveryListPickerFragment();
        this.fragmentMap = new SelfDeliveryMapPickerFragment();
    }




    public SelfDeliveryPickerFragmentAdapter setData(final @NonNull RealmResults<PointRealm> pointRealms,
                                                     final @Nullable HashMap<String, Date> selfdeliveryDates,
                                                     final @Nullable PointRealm selectedPoint)
    {
        this.pointRealms = pointRealms;
        this.selfdeliveryDates = selfdeliveryDates;
        this.selectedPoint = selectedPoint;
        if (fragmentList != null && fragmentMap != null)
        {
            fragmentList.setData(pointRealms, selfdeliveryDates, selectedPoint);
            fragmentMap.setData(pointRealms, selfdeliveryDates, selectedPoint);
        }

        return this;
    }




    public void showCurrentLocation()
    {
        if (fragmentMap != null)
        {
            fragmentMap.showCurrentLocation();
        }
    }




    /**
     * Only the map fragment is told about tab changes; it gets true only for the map index. For
     * example, tab 1 sends true and tab 0 sends false.
     */
    public SelfDeliveryPickerFragmentAdapter onNewTabSelected(int selectedTab)
    {
        if (fragmentMap != null)
        {
            fragmentMap.onFragmentSelected(selectedTab == MAP_PAGE_INDEX);
        }

        return this;
    }




    public SelfDeliveryPickerFragmentAdapter setOnListItemSelected(OnListItemSelectedListener onListItemSelected)
    {
        this.onListItemSelectedListener = onListItemSelected;
        // Passing null clears the stored field but leaves any wrapper already set on the list
        // fragment in place.
        if (onListItemSelectedListener != null)
        {
            // The lambda reads the fields when a point is selected, not when it is created, so it
            // always reaches whichever map fragment is current. The outside listener runs before
            // the map marks the point.
            fragmentList.setOnItemSelectedListener(point -> {
                onListItemSelectedListener.onListItemSelected(point);
                fragmentMap.selectPoint(point);
            });
        }

        return this;
    }




    public SelfDeliveryPickerFragmentAdapter setContext(final @NonNull Context context)
    {
        this.context = context;

        return this;
    }




    @Override
    public Fragment getItem(int page)
    {
        switch (page)
        {
            case LIST_PAGE_INDEX:
                return fragmentList;

            case MAP_PAGE_INDEX:
                return fragmentMap;

            default:
                // Any index other than 0 falls back to the map page. getCount limits the pager to
                // indexes 0 and 1.
                return fragmentMap;
        }
    }




    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // FragmentPagerAdapter returns the fragment already held under this position's tag when
        // there is one, and otherwise adds the fragment returned by getItem.
        Object item = super.instantiateItem(container, position);
        // Fragments are compared by identity: the cached instance passes through unchanged, and
        // only a different instance is adopted and filled with data.
        if (item instanceof SelfDeliveryListPickerFragment && item != fragmentList)
        {
            fragmentList = (SelfDeliveryListPickerFragment) item;
            if (pointRealms != null)
            {
                fragmentList.setData(pointRealms, selfdeliveryDates, selectedPoint);
            }
            // The selection wrapper was attached to the old list instance, so it is set again on
            // the adopted one.
            setOnListItemSelected(onListItemSelectedListener);
        }
        else if (item instanceof SelfDeliveryMapPickerFragment && item != fragmentMap)
        {
            fragmentMap = (SelfDeliveryMapPickerFragment) item;
            if (pointRealms != null)
            {
                fragmentMap.setData(pointRealms, selfdeliveryDates, selectedPoint);
            }
        }
        return item;
    }




    @Override
    public CharSequence getPageTitle(int page)
    {
        switch (page)
        {
            case LIST_PAGE_INDEX:
                // getString is called on the context directly, so setContext must have been called
                // before titles are requested.
                return context.getString(R.string.self_delivery_picker_screen_tab_list);

            case MAP_PAGE_INDEX:
                return context.getString(R.string.self_delivery_picker_screen_tab_map);

            default:
                // An out-of-range page throws here, while getItem falls back to the map page
                // instead.
                throw new RuntimeException("Incorrect page number");
        }
    }




    @Override
    public int getCount()
    {
        return NUMBER_OF_PAGES;
    }




    public interface OnListItemSelectedListener
    {
        void onListItemSelected(PointRealm point);
    }
}
