/*
 * Lets the user choose when an operator should call back, stores the choice as a string in the
 * shared session preferences, and closes. Each of the two fixed choices stores its literal text.
 * The third choice opens a panel with two number pickers built from IntervalUtils.getIntervals(),
 * and confirming it stores "start - end". onResume maps the stored string back to one of three
 * checkmarks, so any string other than the two fixed texts counts as a custom range and is shown
 * in the anotherTime label. clickAnotherTime must run before clickYes or the picker listeners,
 * because it fills the arrays they index.
 */
package ru.sylalio.library.view.activity.order;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.IntervalUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class ChooseCallTimeActivity extends BaseNavigationDrawerActivity {

    private SessionPreferences sp;

    private NumberPicker pickerStart;
    private NumberPicker pickerEnd;
    private TextView topHide;
    private TextView bottomHide;

    private TextView anotherTime;
    private View chooseTimeContainer;

    /**
     * intervals holds the full list. intervalsStart drops its last entry so that every start has a
     * later end, and intervalsEnd holds only the entries after the chosen start.
     */
    private String[] intervals;
    private String[] intervalsStart;
    private String[] intervalsEnd;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = SessionPreferences.getInstance();

        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_choose_call_time, activityContainer, true);

        pickerStart = (NumberPicker) findViewById(R.id.pickerStart);
        pickerEnd = (NumberPicker) findViewById(R.id.pickerEnd);
        topHide = (TextView) findViewById(R.id.topHide);
        bottomHide = (TextView) findViewById(R.id.bottomHide);

        anotherTime = (TextView) findViewById(R.id.anotherTime);
        chooseTimeContainer = findViewById(R.id.chooseTimeContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no stored choice, the checkmarks keep their layout visibility.
        if (sp.operatorCallTime == null) return;
        int checkedIndex;
        switch (sp.operatorCallTime) {
            case "В течение 15 минут":
                checkedIndex = 0;
                break;
            case "В течение часа":
                checkedIndex = 1;
                break;
            default:
                checkedIndex = 2;
                anotherTime.setText(sp.operatorCallTime);
                break;
        }
        //noinspection ResourceType
        View[] imageViews = {findViewById(R.id.fifteen_checkmark), findViewById(R.id.hour_checkmark), findViewById(R.id.other_checkmark)};
        // Array order matches checkedIndex: 0 and 1 are the two fixed texts and 2 is a custom
        // range, so exactly one checkmark ends up visible.
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[i].setVisibility(i == checkedIndex ? View.VISIBLE : View.INVISIBLE);
        }
        EventsImpl.getInstance().trackScreen("ChooseCallTimeActivity");
    }

    public void timeClicked15min(View view) {
        sp.operatorCallTime = "В течение 15 минут";
        finish();
    }

    public void timeClickedHour(View view) {
        sp.operatorCallTime = "В течение часа";
        finish();
    }

    public void clickAnotherTime(View view) {
        // The intervals are fetched again each time the panel opens, and both pickers are reset,
        // with the start at 0 and the end list built for start 0.
        intervals = IntervalUtils.getIntervals();
        setPickerStart();
        setPickerEnd(0);
        chooseTimeContainer.setVisibility(View.VISIBLE);
    }

    public void clickNo(View view) {
        chooseTimeContainer.setVisibility(View.GONE);
    }

    public void clickYes(View view) {
        // getValue returns a position, not the label that setDisplayedValues shows, so it indexes
        // the arrays. For example, start 1 and end 0 joins intervals[1] and intervals[2].
        sp.operatorCallTime = intervalsStart[pickerStart.getValue()] + " - " + intervalsEnd[pickerEnd.getValue()];
        finish();
    }

    private void setPickerStart() {
        intervalsStart = new String[intervals.length - 1];
        for (int i = 0; i < intervals.length - 1; i++) {
            intervalsStart[i] = intervals[i];
        }

        pickerStart.setValue(0);
        pickerStart.setMaxValue(intervalsStart.length - 1);
        pickerStart.setDisplayedValues(intervalsStart);
        pickerStart.setWrapSelectorWheel(false);

        ChooseCallTimeActivity activity = this;
        // Changing the start rebuilds the end list and then refreshes the edge masks, while
        // changing the end only refreshes the masks.
        pickerStart.setOnValueChangedListener(
                (picker, oldVal, newVal) -> {
                    activity.setPickerEnd(newVal);
                    hideUnwontedPickerReflection();
                }
        );

        pickerEnd.setOnValueChangedListener(
                (picker, oldVal, newVal) -> hideUnwontedPickerReflection()
        );
    }

    private void setPickerEnd(int newVal) {

        // The end entries are intervals[newVal + 1] through the last one. With 5 intervals and
        // start index 2, intervalsEnd gets 2 entries, intervals[3] and intervals[4].
        intervalsEnd = new String[intervals.length - 1 - newVal];
        for (int i = 0; i < intervals.length - 1 - newVal; i++) {
            intervalsEnd[i] = intervals[i + 1 + newVal];
        }

        // Clamp the current value before the range is changed
        if (pickerEnd.getValue() > intervalsEnd.length - 1) {
            pickerEnd.setValue(intervalsEnd.length - 1);
        }

        // When the range grows, the longer labels are set before the max; when it shrinks, the max
        // is lowered first. Either way the displayed array covers every value from 0 to the max at
        // each step.
        if (pickerEnd.getMaxValue() < intervalsEnd.length - 1) {
            pickerEnd.setDisplayedValues(intervalsEnd);
            pickerEnd.setMaxValue(intervalsEnd.length - 1);
        } else {
            pickerEnd.setMaxValue(intervalsEnd.length - 1);
            pickerEnd.setDisplayedValues(intervalsEnd);
        }

        pickerEnd.setWrapSelectorWheel(false);
    }

    /**
     * Shows topHide when the end picker is on its first entry and bottomHide when it is on its
     * last, and hides both otherwise. With a single end entry, value 0 takes the first branch, so
     * only topHide shows.
     */
    private void hideUnwontedPickerReflection() {
        int value = pickerEnd.getValue();
        if (value == 0) {
            topHide.setVisibility(View.VISIBLE);
            bottomHide.setVisibility(View.GONE);
        } else if (value == intervalsEnd.length - 1) {
            topHide.setVisibility(View.GONE);
            bottomHide.setVisibility(View.VISIBLE);
        } else {
            topHide.setVisibility(View.GONE);
            bottomHide.setVisibility(View.GONE);

        }
    }
}
