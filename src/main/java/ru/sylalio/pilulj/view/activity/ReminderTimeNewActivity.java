/*
 * Lets the user create or edit one ReminderTime (quantity, time of day, repeat period, active
 * flag, start and end dates) and hands the edited object back to the caller as JSON. onCreate
 * decodes the intent extras in handleParams and builds the views from that model. Each listener
 * then writes straight into the shared reminderTime field and calls updateResult, so the pending
 * activity result follows the latest edit without a save step. The time and date pickers are
 * static nested DialogFragments that reach the activity through static fields. Two switch
 * statements map between spinner positions and the stored period in seconds, one in each
 * direction.
 */
package ru.sylalio.pilulj.view.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;

import java.util.Calendar;

import ru.sylalio.library.view.activity.base.BaseActivity;
import ru.sylalio.pilulj.R;
import ru.sylalio.pilulj.model.ReminderTime;

public class ReminderTimeNewActivity extends BaseActivity {
    /**
     * Intent extra keys. PARAM_REMINDER_TIME carries a Gson-serialized ReminderTime, PARAM_UNIT
     * carries the unit label shown in brackets, and RESULT_REMINDER_TIME carries the edited object
     * returned through setResult.
     */
    public static final String PARAM_REMINDER_TIME = "param_reminder_time";
    public static final String PARAM_UNIT = "param_unit";
    public static final String RESULT_REMINDER_TIME = "result_reminder_time";

    /**
     * Positions of the entries in the R.array.intervals spinner. onItemSelected maps each position
     * to seconds and initViews maps seconds back, so adding or reordering an array entry means
     * updating both switches. The numbering follows position, not duration: SIX_TIMES_A_DAY (8) is
     * a 4-hour period, shorter than ONCE_A_DAY (3).
     */
    public static final int ONLY_ONCE = 0;
    public static final int EVERY_HOUR = 1;
    public static final int EVERY_TWO_HOURS = 2;
    public static final int ONCE_A_DAY = 3;
    public static final int TWICE_A_DAY = 4;
    public static final int THREE_TIMES_A_DAY = 5;
    public static final int FOUR_TIMES_A_DAY = 6;
    public static final int FIVE_TIMES_A_DAY = 7;
    public static final int SIX_TIMES_A_DAY = 8;
    public static final int EVERY_2_DAYS = 9;
    public static final int EVERY_3_DAYS = 10;
    public static final int EVERY_4_DAYS = 11;
    public static final int EVERY_5_DAYS = 12;
    public static final int EVERY_6_DAYS = 13;
    public static final int EVERY_7_DAYS = 14;
    public static final int EVERY_8_DAYS = 15;
    public static final int EVERY_9_DAYS = 16;
    public static final int EVERY_10_DAYS = 17;
    public static final int EVERY_11_DAYS = 18;
    public static final int EVERY_12_DAYS = 19;
    public static final int EVERY_13_DAYS = 20;
    public static final int EVERY_14_DAYS = 21;
    public static final int EVERY_15_DAYS = 22;
    public static final int EVERY_16_DAYS = 23;
    public static final int EVERY_17_DAYS = 24;
    public static final int EVERY_18_DAYS = 25;
    public static final int EVERY_19_DAYS = 26;
    public static final int EVERY_20_DAYS = 27;

    private EditText quantityField;
    private TextView unitTextView;
    private TextView timeTextView;
    private TextView beginTextView;
    private TextView endTextView;
    private CheckBox isActiveCheckBox;
    private Spinner periodSpinner;

    /**
     * Set by handleParams: false when an existing reminder was decoded from the extras, true when
     * a default one was built.
     */
    private boolean isNewTime = true;
    private ReminderTime reminderTime = null;
    /**
     * Kept if reading PARAM_UNIT throws before the assignment, for example when the intent has no
     * extras.
     */
    private String unit = "ед.";

    /**
     * Day, month and year of the shown start and end dates. The month is zero-based as in
     * Calendar, and the picker fragments write these fields directly.
     */
    public int startDateYear, startDateMonth, startDateDay, endDateYear, endDateMonth, endDateDay;

    /**
     * Any exception while reading the extras ends in the catch, for example getExtras() returning
     * null or Gson rejecting malformed JSON. The catch builds a default reminder with all days
     * enabled, quantity 1 and the current hour and minute. If PARAM_UNIT was read before the
     * failure, that unit is used for the default; otherwise "ед." is used.
     */
    private void handleParams() {
        try {
            unit = getIntent().getExtras().getString(PARAM_UNIT);
            String rt = getIntent().getExtras().getString(PARAM_REMINDER_TIME);
            reminderTime = new Gson().fromJson(rt, ReminderTime.class);
            isNewTime = false;
        } catch (Exception e) {
            Calendar calendar = Calendar.getInstance();
            reminderTime = new ReminderTime();
            reminderTime.enableAllDays().setQuantity(1).setHour(calendar.get(Calendar.HOUR_OF_DAY)).setMinute(calendar.get(Calendar.MINUTE)).setUnit(unit);
            isNewTime = true;
        }
    }

    /**
     * Serializes the whole current reminderTime and replaces the pending result with RESULT_OK.
     * With no explicit save, whatever state exists when the activity finishes is what the caller
     * receives.
     */
    public void updateResult() {
        Intent result = new Intent();
        result.putExtra(RESULT_REMINDER_TIME, new Gson().toJson(reminderTime));
        setResult(RESULT_OK, result);
    }

    /**
     * Changes only the model and the time label and does not call updateResult, so callers such as
     * onTimeSet must call it afterwards.
     */
    public void setTime(int hourOfDay, int minute) {
        reminderTime.setHour(hourOfDay).setMinute(minute);
        timeTextView.setText(reminderTime.getFormatedTimeOfDay());
    }

    @Override
    public void finish() {
        // Calls the base class's hideKeyboard before the activity finishes.
        hideKeyboard();
            super.finish();
    }

    /**
     * Must run after setContentView and handleParams, because it looks up views and reads
     * reminderTime at once.
     */
    private void initViews() {
        quantityField = (EditText)findViewById(R.id.quantity);
        unitTextView = (TextView)findViewById(R.id.unit);
        timeTextView = (TextView)findViewById(R.id.time);
        isActiveCheckBox = (CheckBox)findViewById(R.id.reminder_is_active);
        // Captured so the listeners and fragments below can reach this activity's fields.
        final ReminderTimeNewActivity activity = this;
        isActiveCheckBox.setChecked(reminderTime.isActive());
        isActiveCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            activity.reminderTime.setIsActive(isChecked);
            activity.updateResult();
        });
        // Appending "" turns the int quantity into text for the field.
        quantityField.setText(reminderTime.getQuantity() + "");
        unitTextView.setText("[" + unit + "]");
        timeTextView.setText(reminderTime.getFormatedTimeOfDay());
        // Hands the activity and the model to the picker through its static setters before showing
        // it, because onCreateDialog takes the initial hour and minute from reminderTimeInstanse.
        timeTextView.setOnClickListener( (v) -> {
                TimePickerFragment tpf = new TimePickerFragment();
                TimePickerFragment.setActivityInstanse(activity);
                TimePickerFragment.setReminderTimeInstanse(activity.reminderTime);
                tpf.show(activity.getSupportFragmentManager(), "timePicker");
        });
        quantityField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text stores 0 instead of being parsed; otherwise the digits are parsed, so
                // "12" stores 12. The result is refreshed on every keystroke.
                if (s.length() == 0) {
                    reminderTime.setQuantity(0);
                } else {
                    reminderTime.setQuantity(Integer.valueOf(s.toString()));
                }
                activity.updateResult();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        beginTextView = (TextView)findViewById(R.id.begin_date_field);
        endTextView = (TextView) findViewById(R.id.end_date_field);
        // The static field is set before show; onCreateDialog later replaces it with the host
        // activity.
        beginTextView.setOnClickListener( (v) -> {
            StartDatePickerFragment.reminderTimeNewActivityInstanse = activity;
            StartDatePickerFragment sdpf = new StartDatePickerFragment();
           sdpf.show(activity.getSupportFragmentManager(), "startDatePicker");
        });
        endTextView.setOnClickListener( (v) -> {
            EndDatePickerFragment.reminderTimeNewActivityInstanse = activity;
            EndDatePickerFragment edpf = new EndDatePickerFragment();
            edpf.show(activity.getSupportFragmentManager(), "endDatePicker");

        });
        periodSpinner = (Spinner) findViewById(R.id.interval_spinner);
        getResources().getStringArray(R.array.intervals);
        // The spinner shows labels from R.array.intervals, while the label stored in the model
        // comes from the string literals in onItemSelected below.
        final ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this, R.array.intervals, android.R.layout.simple_spinner_item);
        periodSpinner.setAdapter(adapter);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position with no matching case keeps the empty label and 0 seconds, the same
                // period as ONLY_ONCE.
                String periodString = "";
                int periodInSeconds = 0;
                // Each case stores a display label and a period in seconds, where one day is
                // 86400. For example, EVERY_2_DAYS gives 2 × 86400 = 172800, and FIVE_TIMES_A_DAY
                // gives 86400 / 5 = 17280.
                switch (position) {
                    case ONCE_A_DAY:
                        periodString = "Каждый день";
                        periodInSeconds = 86400;
                        break;
                    case ONLY_ONCE:
                        periodString = "Только один раз";
                        periodInSeconds = 0;
                        break;
                    case EVERY_HOUR:
                        periodString = "Каждый час";
                        periodInSeconds = 3600;
                        break;
                    case TWICE_A_DAY:
                        periodString = "Дважды в день";
                        periodInSeconds = 43200;
                        break;
                    case SIX_TIMES_A_DAY:
                        periodString = "Шесть раз в день";
                        periodInSeconds = 14400;
                        break;
                    case THREE_TIMES_A_DAY:
                        periodString = "Три раза в день";
                        periodInSeconds = 28800;
                        break;
                    case FOUR_TIMES_A_DAY:
                        periodString = "Четыре раза в день";
                        periodInSeconds = 21600;
                        break;
                    case EVERY_TWO_HOURS:
                        periodString = "Каждые два часа";
                        periodInSeconds = 7200;
                        break;
                    case FIVE_TIMES_A_DAY:
                        periodString = "Пять раз в день";
                        periodInSeconds = 17280;
                        break;
                    case EVERY_2_DAYS:
                        periodString = "Каждые два дня";
                        periodInSeconds = 172800;
                        break;
                    case EVERY_3_DAYS:
                        periodString = "Каждые три дня";
                        periodInSeconds = 259200;
                        break;
                    case EVERY_4_DAYS:
                        periodString = "Каждые четыре дня";
                        periodInSeconds = 345600;
                        break;
                    case EVERY_5_DAYS:
                        periodString = "Каждые пять дней";
                        periodInSeconds = 432000;
                        break;
                    case EVERY_6_DAYS:
                        periodString = "Каждые шесть дней";
                        periodInSeconds = 518400;
                        break;
                    case EVERY_7_DAYS:
                        periodString = "Каждые семь дней";
                        periodInSeconds = 604800;
                        break;
                    case EVERY_8_DAYS:
                        periodString = "Каждые восемь дней";
                        periodInSeconds = 691200;
                        break;
                    case EVERY_9_DAYS:
                        periodString = "Каждые девять дней";
                        periodInSeconds = 777600;
                        break;
                    case EVERY_10_DAYS:
                        periodString = "Каждые десять дней";
                        periodInSeconds = 864000;
                        break;
                    case EVERY_11_DAYS:
                        periodString = "Каждые 11 дней";
                        periodInSeconds = 950400;
                        break;
                    case EVERY_12_DAYS:
                        periodString = "Каждые 12 дней";
                        periodInSeconds = 1036800;
                        break;
                    case EVERY_13_DAYS:
                        periodString = "Каждые 13 дней";
                        periodInSeconds = 1123200;
                        break;
                    case EVERY_14_DAYS:
                        periodString = "Каждые 14 дней";
                        periodInSeconds = 1209600;
                        break;
                    case EVERY_15_DAYS:
                        periodString = "Каждые 15 дней";
                        periodInSeconds = 1296000;
                        break;
                    case EVERY_16_DAYS:
                        periodString = "Каждые 16 дней";
                        periodInSeconds = 1382400;
                        break;
                    case EVERY_17_DAYS:
                        periodString = "Каждые 17 дней";
                        periodInSeconds = 1468800;
                        break;
                    case EVERY_18_DAYS:
                        periodString = "Каждые 18 дней";
                        periodInSeconds = 1555200;
                        break;
                    case EVERY_19_DAYS:
                        periodString = "Каждые 19 дней";
                        periodInSeconds = 1641600;
                        break;
                    case EVERY_20_DAYS:
                        periodString = "Каждые 20 дней";
                        periodInSeconds = 1728000;
                        break;
                }
                reminderTime.setPeriodString(periodString).setPeriodInSeconds(periodInSeconds);
                updateResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selects the spinner entry whose period matches the stored seconds; a period not in the
        // table falls back to ONCE_A_DAY. The listener is already attached, so when the spinner
        // reports this selection, onItemSelected rewrites both the label and the seconds from the
        // position. An unmatched period such as 5000 therefore becomes 86400.
        switch (reminderTime.getPeriodInSeconds()) {
            case 0:periodSpinner.setSelection(ONLY_ONCE);break;
            case 3600: periodSpinner.setSelection(EVERY_HOUR);break;
            case 7200: periodSpinner.setSelection(EVERY_TWO_HOURS);break;
            case 14400: periodSpinner.setSelection(SIX_TIMES_A_DAY);break;
            case 17280: periodSpinner.setSelection(FIVE_TIMES_A_DAY);break;
            case 21600: periodSpinner.setSelection(FOUR_TIMES_A_DAY);break;
            case 28800:periodSpinner.setSelection(THREE_TIMES_A_DAY);break;
            case 43200: periodSpinner.setSelection(TWICE_A_DAY);break;
            case 86400: periodSpinner.setSelection(ONCE_A_DAY);break;
            case 172800: periodSpinner.setSelection(EVERY_2_DAYS);break;
            case 259200: periodSpinner.setSelection(EVERY_3_DAYS);break;
            case 345600: periodSpinner.setSelection(EVERY_4_DAYS);break;
            case 432000: periodSpinner.setSelection(EVERY_5_DAYS);break;
            case 518400: periodSpinner.setSelection(EVERY_6_DAYS);break;
            case 604800: periodSpinner.setSelection(EVERY_7_DAYS);break;
            case 691200: periodSpinner.setSelection(EVERY_8_DAYS);break;
            case 777600: periodSpinner.setSelection(EVERY_9_DAYS);break;
            case 864000: periodSpinner.setSelection(EVERY_10_DAYS);break;
            case 950400: periodSpinner.setSelection(EVERY_11_DAYS);break;
            case 1036800: periodSpinner.setSelection(EVERY_12_DAYS);break;
            case 1123200: periodSpinner.setSelection(EVERY_13_DAYS);break;
            case 1209600: periodSpinner.setSelection(EVERY_14_DAYS);break;
            case 1296000: periodSpinner.setSelection(EVERY_15_DAYS);break;
            case 1382400: periodSpinner.setSelection(EVERY_16_DAYS);break;
            case 1468800: periodSpinner.setSelection(EVERY_17_DAYS);break;
            case 1555200: periodSpinner.setSelection(EVERY_18_DAYS);break;
            case 1641600: periodSpinner.setSelection(EVERY_19_DAYS);break;
            case 1728000: periodSpinner.setSelection(EVERY_20_DAYS);break;
            default: periodSpinner.setSelection(ONCE_A_DAY);
        }
    }

    /**
     * Returns early when no action bar is available, which leaves the title and the up arrow
     * unset.
     */
    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.time_to_take_title);
    }

    /**
     * Shows a TimePickerDialog opened at the model's hour and minute, and passes the picked time
     * back through the activity.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        /**
         * State is passed through static fields, not fragment arguments. onCreateDialog points the
         * activity at the fragment's current one, so a time picked after a rotation reaches it.
         */
        static ReminderTime reminderTimeInstanse;
        static ReminderTimeNewActivity reminderTimeNewActivityInstanse;

        public static void setActivityInstanse(ReminderTimeNewActivity activityInstanse) {
            TimePickerFragment.reminderTimeNewActivityInstanse = activityInstanse;
        }
        public static void setReminderTimeInstanse(ReminderTime reminderTimeInstanse) {
            TimePickerFragment.reminderTimeInstanse = reminderTimeInstanse;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setActivityInstanse((ReminderTimeNewActivity) getActivity());
            // The final true selects 24-hour mode.
            return new TimePickerDialog(getActivity(), this, reminderTimeInstanse.getHour(), reminderTimeInstanse.getMinute(),
                    true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Skips the update when no activity has been recorded.
            if (reminderTimeNewActivityInstanse != null) {
                reminderTimeNewActivityInstanse.setTime(hourOfDay, minute);
                reminderTimeNewActivityInstanse.updateResult();
            }
        }
    }
    /**
     * A stored start of 0 or less means no start is set, so today is shown instead. Calendar.MONTH
     * is zero-based and indexes R.array.months directly, so month 2 shows the third name; the
     * label reads day, month name, year, then " г.".
     */
    private void initBeginDate() {
        Calendar c = Calendar.getInstance();
        if (reminderTime.getStartDateInMillis() > 0) {
            c.setTimeInMillis(reminderTime.getStartDateInMillis());
        }
        startDateYear = c.get(Calendar.YEAR);
        startDateMonth = c.get(Calendar.MONTH);
        startDateDay = c.get(Calendar.DAY_OF_MONTH);
        String startDateStr = startDateDay + " " + getResources().getStringArray(R.array.months)[startDateMonth] + " " + startDateYear + " г.";
        beginTextView.setText(startDateStr);
    }
    /**
     * Long.MAX_VALUE marks a reminder with no end. In that case the fields become 3000/0/0 and the
     * end label keeps the text from the layout. Otherwise the stored millis are split into local
     * day, month and year and formatted like the start label.
     */
    private void initEndDate() {
        if (reminderTime.getEndDateInMillis() == Long.MAX_VALUE) {
            endDateYear = 3000;
            endDateMonth = 0;
            endDateDay = 0;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(reminderTime.getEndDateInMillis());
            endDateYear = c.get(Calendar.YEAR);
            endDateMonth = c.get(Calendar.MONTH);
            endDateDay = c.get(Calendar.DAY_OF_MONTH);
            String endDateStr = (endDateDay + " " + getResources().getStringArray(R.array.months)[endDateMonth] + " " + endDateYear + " г.");
            endTextView.setText(endDateStr);

        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the Back key, and the result has already been set by
        // updateResult.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleParams();
        setContentView(R.layout.reminder_time_new);
        initToolbar();
        initViews();
        initBeginDate();
        initEndDate();
        updateResult();
    }

    /**
     * onCreateDialog points reminderTimeNewActivityInstanse at the fragment's current activity, so
     * a date picked after a rotation reaches it. onDateSet uses it without a null check.
     */
    public static class StartDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Public and static so the begin-date click listener can set it before the fragment is
         * shown.
         */
        public static ReminderTimeNewActivity reminderTimeNewActivityInstanse;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            reminderTimeNewActivityInstanse = (ReminderTimeNewActivity) getActivity();
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Copies the picked date into the activity's fields and start label, then stores local
            // midnight of that day as the start in millis. The hour, minute and second are zeroed
            // so the value marks only the day, while the reminder's own time of day stays in the
            // model's hour and minute.
            reminderTimeNewActivityInstanse.startDateYear = year;
            reminderTimeNewActivityInstanse.startDateMonth = month;
            reminderTimeNewActivityInstanse.startDateDay = day;
            String startDateStr = (day + " " + getResources().getStringArray(R.array.months)[month] + " " + year + " г.");
            reminderTimeNewActivityInstanse.beginTextView.setText(startDateStr);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);
            reminderTimeNewActivityInstanse.reminderTime.setStartDateInMillis(c.getTimeInMillis());
            reminderTimeNewActivityInstanse.updateResult();
        }
    }
    /**
     * This works the same way as StartDatePickerFragment but writes the end date. Its static field
     * is also set in onCreateDialog.
     */
    public static class EndDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Set by the end-date click listener before show, then replaced in onCreateDialog.
         */
        public static ReminderTimeNewActivity reminderTimeNewActivityInstanse;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            reminderTimeNewActivityInstanse = (ReminderTimeNewActivity) getActivity();
            // Default to one week from today in the picker
            final Calendar c = Calendar.getInstance();
            // Adding 7 days rolls over the month and year when needed, so day 28 of a 30-day month
            // becomes day 5 of the next month.
            c.add(Calendar.DAY_OF_MONTH, 7);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Picking a date here replaces the Long.MAX_VALUE no-end marker that initEndDate
            // treats as an open-ended reminder.
            reminderTimeNewActivityInstanse.endDateYear = year;
            reminderTimeNewActivityInstanse.endDateMonth = month;
            reminderTimeNewActivityInstanse.endDateDay = day;
            String endDateStr = (day + " " + getResources().getStringArray(R.array.months)[month] + " " + year + " г.");
            reminderTimeNewActivityInstanse.endTextView.setText(endDateStr);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);
            reminderTimeNewActivityInstanse.reminderTime.setEndDateInMillis(c.getTimeInMillis());
            reminderTimeNewActivityInstanse.updateResult();
        }
    }
}
