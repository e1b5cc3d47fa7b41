/*
 * Renders delivery-day headers and time-slot rows from a flat index list. Each DayWithIntervals
 * entry is either a separator for a day or points to one interval by day index and interval index
 * into deliveryDayList, so setData needs both lists to agree. A slot row shows its time range, a
 * price or "free", a chosen marker, and a free-from hint compared against the cart price. The
 * setters return the adapter for chaining.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.native_classes.delivery.Day;
import ru.sylalio.library.model.native_classes.delivery.DayWithIntervals;
import ru.sylalio.library.model.native_classes.delivery.Interval;
import ru.sylalio.library.utils.LangUtils;

public class DeliveryIntervalsAdapter extends BaseAdapter {

    /**
     * Chooses between the two ways the free-from hint is laid out in getView.
     */
    private boolean isEaptekaApp;

    public DeliveryIntervalsAdapter(boolean isEaptekaApp) {
        this.isEaptekaApp = isEaptekaApp;
    }

    private List<Day> deliveryDayList = null;
    private List<DayWithIntervals> indexes = null;
    private double cartPrice = 0.0;
    private Context context;
    /**
     * Both indexes must be non-null for any row to be marked as chosen.
     */
    private Integer deliveryDateIndex = null;
    private Integer deliveryIntervalIndex = null;

    public DeliveryIntervalsAdapter setCartPrice(double cartPrice) {
        this.cartPrice = cartPrice;
        return this;
    }

    public DeliveryIntervalsAdapter setData(List<Day> deliveryDayList,
                                            List<DayWithIntervals> flatDeliveryDayList) {
        this.deliveryDayList = deliveryDayList;
        this.indexes = flatDeliveryDayList;
        return this;
    }

    public DeliveryIntervalsAdapter setChoosedInterval(@Nullable Integer deliveryDateIndex, @Nullable Integer deliveryIntervalIndex) {
        this.deliveryDateIndex = deliveryDateIndex;
        this.deliveryIntervalIndex = deliveryIntervalIndex;
        return this;
    }

    @Override
    public int getCount() {
        if (indexes == null) {
            return 0;
        }
        return indexes.size();
    }

    @Override
    public Object getItem(int position) {
        return indexes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stored on every call for the rouble formatting below.
        context = parent.getContext();

        View view;

        // convertView is ignored, so every call inflates a fresh separator or interval row.
        if (indexes.get(position).isSeparator()) {
            // separator
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_delivery_separator, parent, false);
            TextView separator = (TextView) view.findViewById(R.id.separator);

            separator.setText(LangUtils.deliveryDateToText(
                    deliveryDayList.get(indexes.get(position).getDayIndex()).getDate(), true));
        } else {
            // one delivery time interval
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_delivery_interval, parent, false);
            TextView interval = (TextView) view.findViewById(R.id.interval);
            TextView price = (TextView) view.findViewById(R.id.price);
            TextView freeFrom = (TextView) view.findViewById(R.id.free_from);
            TextView choosed = (TextView) view.findViewById(R.id.choosed);

            // set choosed interval
            if ( deliveryDateIndex != null
                        && deliveryIntervalIndex != null
                        && deliveryDateIndex == indexes.get(position).getDayIndex()
                        && deliveryIntervalIndex == indexes.get(position).getIntervalIndex()) {
                choosed.setVisibility(View.VISIBLE);
            }

            // Two-step lookup: the day by its day index, then the interval within that day by its
            // interval index.
            Interval _interval = deliveryDayList.get(indexes.get(position).getDayIndex())
                    .getIntervals().get(indexes.get(position).getIntervalIndex());
            interval.setText("C " + LangUtils.dateToHH_mm(_interval.getDateTimeFrom())
                    + " по " + LangUtils.dateToHH_mm(_interval.getDateTimeTo()));
            // The default shows "free" in dark green (ARGB 0xff33691e).
            String priceString = "бесплатно";
            int color = 0xff33691e;

            // Example: with a threshold of 3000 and a cart of 2500, the black price is shown; a
            // cart of 3000 shows "free". A threshold of 0 or less always shows "free".
            if (_interval.getFree_from() > 0
                    && cartPrice < _interval.getFree_from()
                    && _interval.getFree_from() != -1) {
                priceString = LangUtils.numberToRoubles(context, _interval.getPrice());
                color = Color.BLACK;
            }

            price.setText(priceString);
            price.setTextColor(color);

            if (isEaptekaApp) {
                // The hint is hidden when the cart is strictly above the threshold or the
                // threshold is -1. With a cart and threshold both at 3000, the price reads "free"
                // and the hint is still shown.
                if (cartPrice > _interval.getFree_from() || _interval.getFree_from() == -1) {
                    freeFrom.setText("");
                } else {
                    freeFrom.setText("Бесплатно от "
                            + LangUtils.numberToRoubles(context, _interval.getFree_from()));
                }
            } else {
                // In the other app variant, hiding the hint also zeroes its padding. It re-anchors
                // the interval text as well: vertically centred, right of the chosen marker, with
                // a 17 px left margin.
                if (cartPrice > _interval.getFree_from() || _interval.getFree_from() == -1) {
                    freeFrom.setText("");
                    freeFrom.setPadding(0, 0, 0, 0);
                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(17, 0, 0,0);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.choosed);
                    interval.setLayoutParams(layoutParams);
                } else {
                    freeFrom.setText("Бесплатно от "
                            + LangUtils.numberToRoubles(context, _interval.getFree_from()));
                }
            }
        }
        return view;
    }

}
