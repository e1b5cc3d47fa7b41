/*
 * Shows the reminders loaded from ReminderManager inside the navigation-drawer layout. It inflates
 * either the list layout or an empty-state layout, depending on whether any reminders exist. Each
 * row shows the product image, loaded with Picasso when a URL is present, the title, and one line
 * per time. Tapping a row opens CreateReminderActivity with the reminder as JSON plus its index.
 * Swiping deletes the reminder from the local list and the manager and commits the change.
 * onResume reloads the list from the manager.
 */
package ru.sylalio.pilulj.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.pilulj.R;
import ru.sylalio.pilulj.model.Reminder;
import ru.sylalio.pilulj.model.ReminderTime;
import ru.sylalio.pilulj.utils.ReminderManager;
import ru.sylalio.pilulj.utils.SwipeDismissListViewTouchListener;

/**
 * Список напоминаний
 */
public class EditRemindersActivity extends BaseNavigationDrawerActivity {

    private ReminderManager reminderManager;
    /**
     * The list read by the adapter; onResume replaces it with a fresh copy from the manager.
     */
    private ArrayList<Reminder> reminders;
    private ListView remindersListView;
    private BaseAdapter remindersAdapter;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reminderManager = new ReminderManager(this);
        reminders = reminderManager.getAll();
        boolean remindersExists = reminders.size() > 0;

        // The list and the adapter are set up only when reminders exist, so remindersAdapter stays
        // null in the empty state, which onResume checks for.
        int layoutId = remindersExists ?
                R.layout.activity_edit_reminders :
                R.layout.activity_edit_reminders_empty_state;

        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        // The chosen layout is inflated and attached into the base layout's activity_container.
        getInflater().inflate(layoutId, container, true);

        if (remindersExists) {
            setRemindersView();
        }

    }

    private void setRemindersView() {
        remindersListView = (ListView) findViewById(R.id.reminders_list);
        remindersAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return reminders.size();
            }

            @Override
            public Object getItem(int position) {
                return reminders.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids come from each reminder's hashCode.
                return reminders.get(position).hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                Reminder reminder = reminders.get(position);

                if (convertView == null) {
                    convertView = getInflater().inflate(R.layout.item_reminder, parent, false);
                }

                ImageView productImage = (ImageView) convertView.findViewById(R.id.product_image);
                TextView productName = (TextView) convertView.findViewById(R.id.product_name);
                TextView schedule = (TextView) convertView.findViewById(R.id.schedule);

                // With a URL, Picasso loads the image scaled into the view and shows a placeholder
                // on error. Without one, any pending load for this recycled view is cancelled so a
                // late image cannot appear, and the form-one icon is shown as the background.
                if (!reminder.getProductImageUrl().isEmpty()) {
                    Picasso.get().load(reminder.getProductImageUrl())
                            .error(R.drawable.ic_thumbnail_placeholder)
                            .fit().centerInside()
                            .into(productImage);
                } else {
                    Picasso.get().cancelRequest(productImage);
                    productImage.setImageDrawable(null);
                    productImage.setBackgroundResource(R.drawable.ic_form_one);
                }

                productName.setText(reminder.getTitle());
                StringBuilder scheduleString = new StringBuilder();

                ArrayList<ReminderTime> reminderTimes = reminder.getTimes();
                // Builds one line per time, joined by newlines; the length check prevents a
                // leading newline. For example, two times give "first\nsecond".
                for (ReminderTime reminderTime : reminderTimes) {
                    if (scheduleString.length() > 0) {
                        scheduleString.append("\n");
                    }
                    scheduleString.append(reminderTime.getQuantityComment(reminder.getUnitString()))
                            .append(" ").append(reminderTime.getPeriodString());
                }


                schedule.setText(scheduleString.toString());
                return convertView;
            }
        };

        remindersListView.setAdapter(remindersAdapter);


        SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(remindersListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {

                        // Positions arrive in descending order, so removing by position in the
                        // manager handles higher indices first and keeps lower ones valid. The
                        // local list removes the same reminders by object, and the manager is
                        // committed once after the loop.
                        for (int position : reverseSortedPositions) {
                            Reminder reminder = (Reminder) remindersAdapter.getItem(position);
                            reminders.remove(reminder);
                            reminderManager.remove(position);
                        }
                        remindersAdapter.notifyDataSetChanged();
                        reminderManager.commit();
                    }
                });

        // Passes the row's position as the index. On save, CreateReminderActivity removes that
        // index from the manager before adding the edited reminder.
        remindersListView.setOnItemClickListener((adapterView, view, position, index) -> {
            Intent intent = new Intent(EditRemindersActivity.this, CreateReminderActivity.class);
            intent.putExtra(CreateReminderActivity.PARAM_REMINDER_TO_EDIT,
                    (new Gson()).toJson(reminders.get(position)));
            intent.putExtra(CreateReminderActivity.PARAM_REMINDER_INDEX, position);
            startActivity(intent);
        });


        remindersListView.setOnTouchListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen's entry as checked in the navigation drawer.
        navigationView.getMenu().findItem(R.id.nav_reminders).setChecked(true);
        // Reloads after returning from the editor; the adapter reads this field, so notifying it
        // shows the new list.
        reminders = reminderManager.getAll();
        if (remindersAdapter != null) {
            remindersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_reminder, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens the creation screen and closes this one; the superclass result is
        // returned in every case.
        if (item.getItemId() == R.id.add_reminder) {
            startActivity(new Intent(this, CreateReminderActivity.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
