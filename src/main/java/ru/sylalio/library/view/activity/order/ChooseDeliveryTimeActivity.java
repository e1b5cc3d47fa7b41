/*
 * Shows the delivery days and their time intervals from the session's delivery data as one list,
 * saves the tapped interval into session preferences, and closes. onCreate flattens the days into
 * rows that point back by day and interval index, and the adapter renders those rows with the
 * current choice marked. The click handler then resolves the indexes against sp.delivery again.
 * onResume refreshes the overweight notice from the cart weight and updates the order total bar.
 * Without delivery data the activity closes before anything is inflated.
 */
package ru.sylalio.library.view.activity.order;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.TotalHeaderType;
import ru.sylalio.library.model.native_classes.delivery.Day;
import ru.sylalio.library.model.native_classes.delivery.DayWithIntervals;
import ru.sylalio.library.model.native_classes.delivery.Overweight;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.DeliveryIntervalsAdapter;
import ru.sylalio.library.view.custom.TotalOrderBarView;

public class ChooseDeliveryTimeActivity extends BaseNavigationDrawerActivity {

    private TotalOrderBarView totalOrderBarView;
    private View overweightBlock;
    private TextView overweight;

    private SessionPreferences sp;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = SessionPreferences.getInstance();

        // Calling finish in onCreate skips the rest of the lifecycle, so onResume never touches
        // the views left unset here.
        if (sp.delivery == null) {
            finish();
            return;
        }

        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_choose_delivery_time, activityContainer, true);

        totalOrderBarView = (TotalOrderBarView) findViewById(R.id.total_bar);

        overweightBlock = findViewById(R.id.overweight_block);
        overweight = (TextView) findViewById(R.id.overweight_text);

        List<Day> days = sp.delivery.getDays();

        // Flat list: a separator row per day with intervals, followed by its interval rows
        List<DayWithIntervals> table = new ArrayList<>();
        // A day with a null or empty interval list adds no rows. For days with 2, 0 and 1
        // intervals, the rows are: separator 0, interval 0/0, interval 0/1, separator 2, interval
        // 2/0.
        for (int i = 0; i < days.size(); i++) {
            DayWithIntervals day = new DayWithIntervals();

            if (days.get(i).getIntervals() != null && days.get(i).getIntervals().size() != 0) {
                day.setDayIndex(i);
                day.setIsSeparator(true);
                table.add(day);
            }

            if (days.get(i).getIntervals() != null) {
                for (int j = 0; j < days.get(i).getIntervals().size(); j++) {
                    DayWithIntervals interval = new DayWithIntervals();
                    interval.setDayIndex(i);
                    interval.setIntervalIndex(j);
                    interval.setIsSeparator(false);
                    table.add(interval);
                }
            }
        }

        ListView timeList = (ListView) findViewById(R.id.list);
        timeList.setAdapter(
                new DeliveryIntervalsAdapter(isEaptekaApp)
                        .setChoosedInterval(sp.chosenDeliveryDayIndex, sp.chosenDeliveryIntervalIndex)
                        .setCartPrice(cartInteractor.getCartPrice())
                        .setData(days, table)
        );

        ChooseDeliveryTimeActivity activity = this;
        // Taps on separator rows do nothing. A tapped interval stores a timestamp, both indexes,
        // and the resolved Day and interval objects, so later code can use either the indexes or
        // the objects.
        timeList.setOnItemClickListener((adapterView, view, i, l) -> {
            if (!table.get(i).isSeparator()) {
                activity.sp.deliveryTimestamp = new Date();
                activity.sp.chosenDeliveryDayIndex = table.get(i).getDayIndex();
                activity.sp.chosenDeliveryIntervalIndex = table.get(i).getIntervalIndex();
                activity.sp.chosenDeliveryDay = activity.sp.delivery.getDays().get(activity.sp.chosenDeliveryDayIndex);
                activity.sp.chosenDeliveryInterval = activity.sp.chosenDeliveryDay.getIntervals().get(table.get(i).getIntervalIndex());
                activity.finish();
            }
        });

        if (!isEaptekaApp) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When no overweight tiers are stored, the block keeps its current text and visibility.
        if (sp.overweight != null) {
            double cartWeight = cartInteractor.getCartWeight();
            String overweightText = "";
            for (Overweight ow : sp.overweight) {
                // Uses the first tier that holds the cart weight and has a positive extra. With
                // tiers 5–10 and 10–20, a weight of exactly 10 takes the first.
                if (ow.contains(cartWeight) && ow.getExtra() > 0) {
                    // Every occurrence of that text has its trailing space replaced by a line
                    // break.
                    overweightText = LangUtils.getOverweightText(this, ow)
                            .replace("кг., ", "кг.,\n");
                    break;
                }
            }

            overweight.setText(overweightText);
            // Empty text hides the block, so a weight outside every tier, or inside only tiers
            // with no positive extra, shows nothing.
            overweightBlock.setVisibility(overweightText.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // The total bar is refreshed on every resume, so cart changes made elsewhere show here.
        totalOrderBarView.update(TotalHeaderType.INTERVAL_SELECTION);

        EventsImpl.getInstance().trackScreen("ChooseDeliveryTimeActivity");
    }
}
