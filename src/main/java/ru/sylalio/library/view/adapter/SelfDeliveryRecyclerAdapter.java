/*
 * Binds pickup points into list rows. Each row shows the point's name, prefixed with the metro
 * station when there is one, along with its address, opening hours, a pickup date line and a
 * background highlight when it is the selected point. Configuration goes through chained setters.
 * setContext must come before the first holder is created, because the inflater is built from that
 * context the first time it is needed. setData only stores references and sends no change
 * notification, so the caller has to refresh the list itself. A click passes the point bound to
 * that row to the listener.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.utils.LangUtils;

public class SelfDeliveryRecyclerAdapter extends RecyclerView.Adapter<SelfDeliveryRecyclerAdapter.ViewHolder>
{
    private RealmResults<PointRealm> pointRealms;
    private HashMap<String, Date> selfdeliveryDates;
    private PointRealm currentlySelectedPoint;
    /**
     * Built once from the context on first use and reused for every row after that.
     */
    private LayoutInflater inflater;
    private Context context;

    private OnItemClickListener onItemClickListener = null;




    public SelfDeliveryRecyclerAdapter setContext(final @NonNull Context context)
    {
        this.context = context;

        return this;
    }




    @UiThread
    public SelfDeliveryRecyclerAdapter setData(final @NonNull RealmResults<PointRealm> pointRealms,
                                               final @Nullable HashMap<String, Date> selfdeliveryDates,
                                               final @Nullable PointRealm currentlySelectedPoint)
    {
        this.pointRealms = pointRealms;
        this.selfdeliveryDates = selfdeliveryDates;
        this.currentlySelectedPoint = currentlySelectedPoint;

        return this;
    }




    private LayoutInflater getInflater()
    {
        if (inflater == null)
        {
            inflater = LayoutInflater.from(context);
        }

        return inflater;
    }




    public SelfDeliveryRecyclerAdapter setOnItemClickListener(final @NonNull OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;

        return this;
    }




    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new ViewHolder(getInflater().inflate(R.layout.point_list_item, parent, false));
    }




    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        // The point is read from pointRealms without a bounds or null check, so setData must have
        // been called before any row is bound.
        PointRealm pointRealm = pointRealms.get(position);
        String pointName = pointRealm.getName();

        String pointAddress = pointRealm.getAddress();

        holder.pointAddress.setText(pointAddress);

        holder.openHours.setText(pointRealm.getTimeSchedule());

        // The result is either "<date>, бесплатно" when a date is known for this point, or
        // "Бесплатно" on every other path.
        String deliveryOptionsText = "";
        if (selfdeliveryDates != null)
        {
            // An id of 0 skips the lookup. Dates are keyed by the id written as a decimal string,
            // so id 42 looks up the key "42".
            int pointRealmId = pointRealm.getId();
            if (pointRealmId != 0)
            {
                Date selfdeliveryDate = selfdeliveryDates.get(String.valueOf(pointRealmId));

                if (selfdeliveryDate != null)
                {
                    String selfdeliveryDateText = LangUtils.pickupDateToText(selfdeliveryDate);
                    deliveryOptionsText = selfdeliveryDateText + ", бесплатно";
                }
                else
                {
                    deliveryOptionsText = "Бесплатно";
                }
            }
        }
        // This covers the paths that never set the text, a null date map or an id of 0, so a
        // recycled row never keeps text from its previous point.
        if (deliveryOptionsText.isEmpty())
        {
            deliveryOptionsText = "Бесплатно";
        }
        holder.deliveryOptions.setText(deliveryOptionsText);

        // isValid is Realm's check that the linked metro object can still be read, for example
        // that it has not been deleted.
        if (pointRealm.getMetro() != null && pointRealm.getMetro().isValid())
        {
            pointName = pointRealm.getMetro().getName() + ", " + pointName;
            holder.pointMetroLogo.setVisibility(View.VISIBLE);
            // The stored colour has no leading '#', so "FF0000" becomes "#FF0000".
            // Color.parseColor throws IllegalArgumentException on a malformed value.
            int color = Color.parseColor("#" + pointRealm.getMetro().getColor());
            holder.pointMetroLogo.setColorFilter(color);
        }
        else
        {
            // Both branches set visibility because holders are reused for rows with and without a
            // metro station.
            holder.pointMetroLogo.setVisibility(View.GONE);
        }

        holder.pointName.setText(pointName);

        // Points are matched by id rather than object identity, so a different Realm instance of
        // the same point is still highlighted.
        if (pointRealm != null && currentlySelectedPoint != null &&
                currentlySelectedPoint.getId() == pointRealm.getId())
        {
            holder.itemView.setBackgroundColor(0x2054C7FC);
        }
        else
        {
            // Resetting to white clears any highlight left on a recycled holder.
            holder.itemView.setBackgroundColor(Color.WHITE);
        }

        if (onItemClickListener != null)
        {
            // The click handler is set on each bind, so it always captures the point currently
            // shown in that row.
            holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(pointRealm));
        }
    }




    @Override
    public int getItemCount()
    {
        // No data yet counts as zero rows, so the list can be attached before setData is called.
        return pointRealms == null ? 0 : pointRealms.size();
    }




    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView pointName;
        TextView pointAddress;
        TextView openHours;
        TextView deliveryOptions;
        ImageView pointMetroLogo;

        private ViewHolder(View itemView)
        {
            super(itemView);

            pointName = itemView.findViewById(R.id.point_name);
            pointAddress = itemView.findViewById(R.id.point_address);
            openHours = itemView.findViewById(R.id.open_hours);
            deliveryOptions = itemView.findViewById(R.id.delivery_options);
            pointMetroLogo = itemView.findViewById(R.id.point_metro_logo);
        }
    }




    public interface OnItemClickListener
    {
        void onItemClick(PointRealm point);
    }
}
