/*
 * Builds a new Reminder or edits an existing one. The user picks one of ten dosage forms in a
 * grid, one unit of that form in a row of text buttons, a title, and a list of ReminderTime
 * entries; saveClick then stores the result through ReminderManager. onCreate wires the views and
 * adapters and seeds the time list with one entry at the current time. handleParams then overrides
 * these defaults from the intent, either with a product name or with a JSON-encoded Reminder plus
 * its index. The shared fields selectedItem and selectedUnit drive the grid highlight, the unit
 * buttons and the unit text in every time row. Times are created or edited in
 * ReminderTimeNewActivity and come back through onActivityResult.
 */
package ru.sylalio.pilulj.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;

import ru.sylalio.library.view.activity.base.BaseActivity;
import ru.sylalio.pilulj.R;
import ru.sylalio.pilulj.model.Reminder;
import ru.sylalio.pilulj.model.ReminderTime;
import ru.sylalio.pilulj.utils.AppNavigationUtils;
import ru.sylalio.pilulj.utils.NotificationUtilsPiluli;
import ru.sylalio.pilulj.utils.ReminderManager;
import ru.sylalio.pilulj.utils.SwipeDismissListViewTouchListener;
import ru.sylalio.pilulj.utils.ViewUtils;

/**
 * Activity - создание или редактирование напоминания
 *
 */
public class CreateReminderActivity extends BaseActivity {

    /**
     * Intent extra keys read in handleParams: the edit key carries a Gson JSON string of a
     * Reminder, and the index key carries its position in ReminderManager, read with -1 as the
     * default when absent.
     */
    public static final String PARAM_PRODUCT_NAME = "product_name";
    public static final String PARAM_REMINDER_TO_EDIT = "reminder_to_edit";
    public static final String PARAM_REMINDER_INDEX = "reminder_index";

    /**
     * Request codes for ReminderTimeNewActivity; onActivityResult uses them to decide whether the
     * returned time replaces the row at editingReminderTimePosition or is appended.
     */
    public static final int REQUEST_EDIT_REMINDER = 505;
    public static final int REQUEST_NEW_REMINDER = 404;

    private TextView errorBar;
    /**
     * Drawable ids indexed by form position 0 to 9; saveClick stores the selected-variant id of
     * the chosen form on the reminder.
     */
    private int[] productIcons;
    private int[] productsIconsSelected;
    /**
     * Position of the chosen form in the grid, equal to one of FORM_1 to FORM_10, and also the row
     * used in units and the icon tables.
     */
    private int selectedItem = 0;
    private BaseAdapter formsAdapter;
    private BaseAdapter reminderTimesAdapter;
    /**
     * Table of unit labels, indexed as units[form][unit] and filled in initUnits.
     */
    private String[][] units;
    /**
     * Index into units[selectedItem]; it is reset to 0 whenever a form is tapped, so it stays
     * inside the new form's row.
     */
    private int selectedUnit = 0;
    /**
     * Position of the edited reminder in ReminderManager, or -1 when creating; saveClick removes
     * this position before adding the new reminder.
     */
    private int reminderIndex = -1;

    private ArrayList<ReminderTime> reminderTimes;
    private ListView reminderTimesList;
    private EditText reminderTitleField;
    private GridView formsGrid;
    private LayoutInflater inflater;
    private ViewGroup unitsContainer;
    private Reminder reminderToEdit;
    private ReminderManager reminderManager;
    /**
     * Row of reminderTimes that was opened for editing; it is set before ReminderTimeNewActivity
     * starts and read when its result arrives.
     */
    private int editingReminderTimePosition = 0;

    /**
     * Two separate try blocks, so a failure in the product-name step does not skip edit-mode
     * loading, and the reverse. Any exception, for example from absent extras, is swallowed and
     * leaves the defaults set in onCreate.
     */
    private void handleParams() {
        try {
            String productName = getIntent().getExtras().getString(PARAM_PRODUCT_NAME);
            reminderTitleField.setText(productName);
            // Posted with a 300 ms delay on a Handler created on the main thread, so the keyboard
            // is hidden after the screen has settled.
            new Handler().postDelayed(this::hideKeyboard, 300);
        } catch (Exception ignore) {}

        try {
            reminderIndex = getIntent().getIntExtra(PARAM_REMINDER_INDEX, -1);
            String json = getIntent().getStringExtra(PARAM_REMINDER_TO_EDIT);
            reminderToEdit = new Gson().fromJson(json, Reminder.class);
            // Simulates a grid tap, so the grid's click listener sets selectedItem, redraws the
            // grid and resets selectedUnit to 0; the stored unit must therefore be assigned after
            // this call, not before.
            formsGrid.performItemClick(null, reminderToEdit.getForm(), 0);
            selectedUnit = reminderToEdit.getUnit();
            updateUnitsContainer();
            // Concatenation with an empty string means a null title shows as the text "null"
            // instead of throwing.
            reminderTitleField.setText("" + reminderToEdit.getTitle());
            // Replaces the default one-entry list from onCreate. The adapter reads this field on
            // every call, so notifying it is enough to show the stored times.
            reminderTimes = reminderToEdit.getTimes();
            reminderTimesAdapter.notifyDataSetChanged();
            // The grid and the list are sized to their content, so both are measured again after
            // the content changes.
            ViewUtils.setGridViewHeightBasedOnChildren(formsGrid, 5);
            ViewUtils.setListViewHeightBasedOnChildren(reminderTimesList);
            getSupportActionBar().setTitle("Редактирование напоминания");
        } catch (Exception ignore) {}
    }

    /**
     * Two parallel tables of normal and selected drawables, where position i matches form constant
     * FORM_(i+1).
     */
    private void initProductIcons() {
        productIcons = new int[10];
        productIcons[0] = R.drawable.ic_form_one;
        productIcons[1] = R.drawable.ic_form_two;
        productIcons[2] = R.drawable.ic_form_three;
        productIcons[3] = R.drawable.ic_form_four;
        productIcons[4] = R.drawable.ic_form_five;
        productIcons[5] = R.drawable.ic_form_six;
        productIcons[6] = R.drawable.ic_form_seven;
        productIcons[7] = R.drawable.ic_form_eight;
        productIcons[8] = R.drawable.ic_form_nine;
        productIcons[9] = R.drawable.ic_form_ten;

        productsIconsSelected = new int[10];
        productsIconsSelected[0] = R.drawable.ic_form_one_selected;
        productsIconsSelected[1] = R.drawable.ic_form_two_selected;
        productsIconsSelected[2] = R.drawable.ic_form_three_selected;
        productsIconsSelected[3] = R.drawable.ic_form_four_selected;
        productsIconsSelected[4] = R.drawable.ic_form_five_selected;
        productsIconsSelected[5] = R.drawable.ic_form_six_selected;
        productsIconsSelected[6] = R.drawable.ic_form_seven_selected;
        productsIconsSelected[7] = R.drawable.ic_form_eight_selected;
        productsIconsSelected[8] = R.drawable.ic_form_nine_selected;
        productsIconsSelected[9] = R.drawable.ic_form_ten_selected;
    }

    private void initUnits() {
        // Allocates a 10 by 4 table, but each row is then replaced by its resource array, so each
        // row's length is that of its resource.
        units = (String[][]) Array.newInstance(String.class, 10, 4);
        units[0] = getResources().getStringArray(R.array.form_one_units);
        units[1] = getResources().getStringArray(R.array.form_two_units);
        units[2] = getResources().getStringArray(R.array.form_three_units);
        units[3] = getResources().getStringArray(R.array.form_four_units);
        units[4] = getResources().getStringArray(R.array.form_five_units);
        units[5] = getResources().getStringArray(R.array.form_six_units);
        units[6] = getResources().getStringArray(R.array.form_seven_units);
        units[7] = getResources().getStringArray(R.array.form_eight_units);
        units[8] = getResources().getStringArray(R.array.form_nine_units);
        units[9] = getResources().getStringArray(R.array.form_ten_units);
    }

    /**
     * Relies on selectedUnit being inside the current form's row; the reset to 0 on every form tap
     * keeps it there.
     */
    private String getSelectedUnit() {
        return units[selectedItem][selectedUnit];
    }

    /**
     * Builds the Reminder entirely from the screen's state: form, unit index, title, selected
     * icon, the time list and the unit label.
     */
    public void saveClick(View view) {
        // An empty title shows an error in errorBar, focuses the field and returns without saving.
        if (reminderTitleField.length() == 0) {
            NotificationUtilsPiluli.showNotification(errorBar, "Введите название");
            reminderTitleField.requestFocus();
            return;
        }

        Reminder reminder = new Reminder()
                .setForm(selectedItem)
                .setUnit(selectedUnit)
                .setTitle(reminderTitleField.getText().toString())
                .setProductIconResourceId(productsIconsSelected[selectedItem])
                .setTimes(reminderTimes)
                .setUnitString(units[selectedItem][selectedUnit]);

        // In edit mode the old entry at reminderIndex is removed first, so saving replaces the
        // reminder instead of duplicating it.
        if (reminderIndex != -1) {
            reminderManager.remove(reminderIndex);
        }
        reminderManager.add(reminder);
        // The finish override commits the manager, so the remove and add calls above are stored.
        finish();
    }

    /**
     * Prepares a default time for ReminderTimeNewActivity: the current hour and minute, every day,
     * and quantity 1. It is sent as JSON together with the current unit label, and the result is
     * appended under REQUEST_NEW_REMINDER.
     */
    public void newReminderTimeClick(View view) {
        Bundle params = new Bundle();

        Calendar instance = Calendar.getInstance();
        ReminderTime reminderTime = new ReminderTime();
        reminderTime.enableAllDays();
        reminderTime
                .setHour(instance.get(Calendar.HOUR_OF_DAY))
                .setMinute(instance.get(Calendar.MINUTE));
        reminderTime.setQuantity(1);
        params.putString("param_reminder_time", new Gson().toJson(reminderTime));
        params.putString("param_unit", getSelectedUnit());

        AppNavigationUtils.startActivityForResult(this, ReminderTimeNewActivity.class, params, REQUEST_NEW_REMINDER);
    }

    /**
     * Rebuilds the unit buttons for the current form. The selected unit uses the highlighted
     * layout and gets no listener. Each other button stores its index as a tag, and tapping it
     * selects that index and rebuilds the row.
     */
    private void updateUnitsContainer() {
        if (unitsContainer.getChildCount() > 0) {
            unitsContainer.removeAllViews();
        }

        // This local array shadows the units field. Its one-element default is kept only when
        // selectedItem matches none of FORM_1 to FORM_10.
        String[] units = new String[1];
        switch (selectedItem) {
            case FORM_1:
                units = getResources().getStringArray(R.array.form_one_units);
                break;
            case FORM_2:
                units = getResources().getStringArray(R.array.form_two_units);
                break;
            case FORM_3:
                units = getResources().getStringArray(R.array.form_three_units);
                break;
            case FORM_4:
                units = getResources().getStringArray(R.array.form_four_units);
                break;
            case FORM_5:
                units = getResources().getStringArray(R.array.form_five_units);
                break;
            case FORM_6:
                units = getResources().getStringArray(R.array.form_six_units);
                break;
            case FORM_7:
                units = getResources().getStringArray(R.array.form_seven_units);
                break;
            case FORM_8:
                units = getResources().getStringArray(R.array.form_eight_units);
                break;
            case FORM_9:
                units = getResources().getStringArray(R.array.form_nine_units);
                break;
            case FORM_10:
                units = getResources().getStringArray(R.array.form_ten_units);
                break;
        }

        // Example: with three units and selectedUnit 1, button 1 is highlighted and has no
        // listener, while buttons 0 and 2 carry tags 0 and 2 and respond to taps.
        for (int i = 0; i < units.length; i++) {
            TextView textView;
            if (i == selectedUnit) {
                textView = (TextView) inflater.inflate(R.layout.item_text_button_selected, unitsContainer, false);
                textView.setTag(selectedUnit);
            } else {
                textView = (TextView) inflater.inflate(R.layout.item_text_button, unitsContainer, false);
                textView.setTag(i);
                textView.setOnClickListener(v -> {
                    selectedUnit = (int) v.getTag();
                    updateUnitsContainer();
                    // Time rows are redrawn because each row's text includes the label from
                    // getSelectedUnit, and the list height is measured again.
                    reminderTimesAdapter.notifyDataSetChanged(); //для подстановки единиц
                    ViewUtils.setListViewHeightBasedOnChildren(reminderTimesList);
                });
            }
            textView.setText(units[i]);
            unitsContainer.addView(textView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen through the finish override, which also commits
        // the manager.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both branches decode the same "result_reminder_time" JSON extra. Results with any other
     * code, or not RESULT_OK, leave the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //установим результат, полученный из ReminderTimeNewActivity, в нужную позицию
        if (requestCode == REQUEST_EDIT_REMINDER && resultCode == RESULT_OK) {
            String json = data.getExtras().getString("result_reminder_time");
            ReminderTime reminderTime = new Gson().fromJson(json, ReminderTime.class);
            // Uses the position recorded when the row was tapped; it is valid only if the list has
            // not shrunk in the meantime.
            reminderTimes.set(editingReminderTimePosition, reminderTime);
            reminderTimesAdapter.notifyDataSetChanged();
            ViewUtils.setListViewHeightBasedOnChildren(reminderTimesList);
        } else if (requestCode == REQUEST_NEW_REMINDER && resultCode == RESULT_OK) {
            String json = data.getExtras().getString("result_reminder_time");
            ReminderTime reminderTime = new Gson().fromJson(json, ReminderTime.class);
            reminderTimes.add(reminderTime);
            reminderTimesAdapter.notifyDataSetChanged();
            ViewUtils.setListViewHeightBasedOnChildren(reminderTimesList);
        }
    }


    /**
     * Every call to finish, whether from saving or from the up arrow, hides the keyboard and
     * commits reminderManager before closing.
     */
    @Override
    public void finish() {
        hideKeyboard();
        reminderManager.commit();
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_reminder);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_reminder);

        initUnits();
        initProductIcons();
        errorBar = (TextView) findViewById(R.id.error_bar);
        reminderTitleField = (EditText) findViewById(R.id.reminder_title);
        formsGrid = (GridView) findViewById(R.id.forms);
        reminderTimesList = (ListView) findViewById(R.id.reminder_times);
        unitsContainer = (ViewGroup) findViewById(R.id.units_container);
        inflater = LayoutInflater.from(this);
        reminderManager = new ReminderManager(this);

        // Starts with one time at the current hour and minute, every day, quantity 1; edit mode
        // replaces this list.
        reminderTimes = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        reminderTimes.add(new ReminderTime().setHour(hours).setMinute(minutes).setQuantity(1).enableAllDays());


        // Fixed ten-cell grid in which each item and its id are simply the position.
        formsAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return 10;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_grid_forms, parent, false);
                }

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                // The selected cell gets the primary-colour background and the selected icon
                // variant; every other cell is transparent and shows the normal icon.
                boolean selected = selectedItem == position;
                if (selected) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
                // Same form-to-drawable mapping as productIcons and productsIconsSelected, chosen
                // here by position and selection.
                int resourceId = R.drawable.ic_form_one;
                switch (position) {
                    case FORM_1: resourceId = selected ? R.drawable.ic_form_one_selected: R.drawable.ic_form_one; break;
                    case FORM_2: resourceId = selected ? R.drawable.ic_form_two_selected: R.drawable.ic_form_two; break;
                    case FORM_3: resourceId = selected ? R.drawable.ic_form_three_selected: R.drawable.ic_form_three; break;
                    case FORM_4: resourceId = selected ? R.drawable.ic_form_four_selected: R.drawable.ic_form_four; break;
                    case FORM_5: resourceId = selected ? R.drawable.ic_form_five_selected: R.drawable.ic_form_five; break;
                    case FORM_6: resourceId = selected ? R.drawable.ic_form_six_selected: R.drawable.ic_form_six; break;
                    case FORM_7: resourceId = selected ? R.drawable.ic_form_seven_selected: R.drawable.ic_form_seven; break;
                    case FORM_8: resourceId = selected ? R.drawable.ic_form_eight_selected: R.drawable.ic_form_eight; break;
                    case FORM_9: resourceId = selected ? R.drawable.ic_form_nine_selected: R.drawable.ic_form_nine; break;
                    case FORM_10: resourceId = selected ? R.drawable.ic_form_ten_selected: R.drawable.ic_form_ten; break;
                }

                icon.setImageResource(resourceId);
                return convertView;
            }
        };
        formsGrid.setAdapter(formsAdapter);
        formsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // selectedUnit is reset to 0 before updateUnitsContainer runs. This keeps the
                // rebuilt button row and getSelectedUnit inside the new form's units.
                selectedItem = position;
                formsAdapter.notifyDataSetChanged();
                selectedUnit = 0;
                updateUnitsContainer();
                // Time rows are redrawn so their text shows the new form's unit.
                reminderTimesAdapter.notifyDataSetChanged();
            }
        });


        updateUnitsContainer();

        reminderTimesAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Returns 0 instead of throwing when reminderTimes is null.
                return reminderTimes == null ? 0 : reminderTimes.size();
            }

            @Override
            public Object getItem(int position) {
                return reminderTimes.get(position);
            }

            @Override
            public long getItemId(int position) {
                return reminderTimes.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ReminderTime reminderTime = reminderTimes.get(position);

                TextView view;
                if (convertView == null) {
                    view = (TextView) inflater.inflate(R.layout.item_time_to_take, parent, false);
                } else {
                    view = (TextView) convertView;
                }

                // Row text is the quantity phrase for the current unit, followed by the period
                // string.
                view.setText(reminderTime.getQuantityComment(getSelectedUnit()) + " " + reminderTime.getPeriodString());
                return view;
            }
        };
        reminderTimesList.setAdapter(reminderTimesAdapter);
        reminderTimesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Bundle params = new Bundle();
                params.putString("param_reminder_time",
                        (new Gson()).toJson(reminderTimes.get(position)));
                params.putString("param_unit", getSelectedUnit());
                // The tapped position is stored before launching, so onActivityResult knows which
                // row to replace.
                editingReminderTimePosition = position;
                AppNavigationUtils.startActivityForResult(CreateReminderActivity.this,
                        ReminderTimeNewActivity.class, params, REQUEST_EDIT_REMINDER);
            }
        });

        SwipeDismissListViewTouchListener listener =
                new SwipeDismissListViewTouchListener(reminderTimesList,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Any row except the first can be swiped away; the first only when
                                // more than one row exists. Example: with a single row, position 0
                                // and count 1 give false, so swiping never empties the list.
                                if (position > 0) {
                                    return true;
                                } else {
                                    return reminderTimesAdapter.getCount() > 1;
                                }
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // The objects are collected before removal, so index lookups are
                                // done before the list shifts.
                                ArrayList<ReminderTime> toDelete = new ArrayList<ReminderTime>();

                                for (int index : reverseSortedPositions) {
                                    toDelete.add(reminderTimes.get(index));
                                }
                                reminderTimes.removeAll(toDelete);
                                reminderTimesAdapter.notifyDataSetChanged();
                                ViewUtils.setListViewHeightBasedOnChildren(reminderTimesList);
                            }
                        });




        // The touch listener detects swipes and calls the callbacks above.
        reminderTimesList.setOnTouchListener(listener);

        // Sizes the grid and the list to their content after the first fill.
        ViewUtils.setGridViewHeightBasedOnChildren(formsGrid, 5);
        ViewUtils.setListViewHeightBasedOnChildren(reminderTimesList);


        // Runs last because it needs the adapters, the grid listener and the seeded time list
        // already in place.
        handleParams();
    }

    /**
     * Form constants, equal to the grid position and to the row index in units, productIcons and
     * productsIconsSelected.
     */
    public static final int FORM_1 = 0;
    public static final int FORM_2 = 1;
    public static final int FORM_3 = 2;
    public static final int FORM_4 = 3;
    public static final int FORM_5 = 4;
    public static final int FORM_6 = 5;
    public static final int FORM_7 = 6;
    public static final int FORM_8 = 7;
    public static final int FORM_9 = 8;
    public static final int FORM_10 = 9;

}
