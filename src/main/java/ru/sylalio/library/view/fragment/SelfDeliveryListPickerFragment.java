/*
 * Lists pickup points in a RecyclerView and reports the point the user taps to a listener supplied
 * by the host. Data may be passed with setData before or after the view exists: before, it is only
 * stored and onCreateView hands it to the adapter; after, the adapter is refreshed at once. The
 * setters return the fragment so calls can be chained.
 */
package ru.sylalio.library.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.adapter.SelfDeliveryRecyclerAdapter;

public class SelfDeliveryListPickerFragment extends Fragment {
    private SelfDeliveryRecyclerAdapter adapter;
    private EventsAbstract eventSender;

    /**
     * Callback that the host sets to receive the tapped point.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(PointRealm item);
    }

    private View noResultText;

    private OnItemSelectedListener onItemSelectedListener = null;

    private RecyclerView recyclerView;

    private RealmResults<PointRealm> pointRealms;
    private HashMap<String, Date> selfdeliveryDates;
    private PointRealm selectedPoint;

    public SelfDeliveryListPickerFragment setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
        return this;
    }

    /**
     * Stores the points, the optional per-point dates keyed by id and the highlighted point.
     * adapter is null until onCreateView has run, so an early call ends after storing. In later
     * calls an empty list hides the list and shows the no-result text, and a non-empty list does
     * the reverse.
     */
    public SelfDeliveryListPickerFragment setData(RealmResults<PointRealm> pointRealms, @Nullable HashMap<String, Date> selfdeliveryDates, PointRealm selectedPoint) {
        this.pointRealms = pointRealms;
        this.selfdeliveryDates = selfdeliveryDates;
        this.selectedPoint = selectedPoint;
        if (adapter == null) {
            return this;
        }
        if (pointRealms.size() > 0) {
            adapter.setData(this.pointRealms, this.selfdeliveryDates, this.selectedPoint)
                    .notifyDataSetChanged();

            noResultText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        eventSender = EventsImpl.getInstance();

        View layout = inflater.inflate(R.layout.self_delivery_list_picker, container, false);

        recyclerView = (RecyclerView) layout.findViewById(R.id.delivery_points_recycler_view);
        // The RecyclerView's own size does not depend on its contents, so adapter changes need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        noResultText = layout.findViewById(R.id.no_result_text);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());

        recyclerView.addItemDecoration(mDividerItemDecoration);
        // The tap is forwarded, and the list_select event sent, only when a listener is set; with
        // no listener a tap does nothing.
        adapter = new SelfDeliveryRecyclerAdapter()
        .setContext(getActivity())
        .setOnItemClickListener(item -> {
            if (this.onItemSelectedListener != null) {
                this.onItemSelectedListener.onItemSelected(item);
                eventSender.send(EventCategory.SELFDELIVERY, "list_select");
            }
        }).setData(this.pointRealms, this.selfdeliveryDates, this.selectedPoint);

        recyclerView.setAdapter(adapter);

        eventSender.trackScreen("SelfDeliveryListPickerFragment");

        return layout;
    }
}
