/*
 * Shows a static empty-state layout for favourites and reports a screen view to analytics each
 * time the view is created.
 */
package ru.sylalio.library.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.sylalio.library.R;
import ru.sylalio.library.utils.analytics.EventsImpl;

public class FavoritesEmptyStateFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Tracking happens in onCreateView, so recreating the view records the screen again.
        EventsImpl.getInstance().trackScreen("FavoritesEmptyStateFragment");

        return inflater.inflate(R.layout.fragment_favorites_empty_state, container, false);
    }
}
