/*
 * Builds and runs a slide-down filter panel inside a given container, showing filter groups as
 * collapsible rows in a RecyclerView. showFilters flattens the FilterGroup array into the shared
 * filterItems list, hands that same list to FiltersRecyclerAdapter, and animates the panel in. Row
 * clicks come back through the adapter callback, which edits filterItems in place and updates the
 * matching Filter objects. The clear button resets everything and refreshes the rows and buttons.
 * The apply button passes the groups to the listener and slides the panel out. filterItems and the
 * adapter's data must stay the same list object, so every insert or remove here has to be followed
 * by the matching notify call.
 */
package ru.sylalio.library.view.adapter;

import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;

import ru.sylalio.library.R;
import ru.sylalio.library.model.native_classes.filter.Filter;
import ru.sylalio.library.model.native_classes.filter.FilterGroup;
import ru.sylalio.library.model.native_classes.filter.FilterItem;

public class FiltersAdapter {
    /**
     * Passed as the change payload so that FiltersRecyclerAdapter rebinds only titles or
     * checkboxes instead of doing a full bind; only its being non-null matters there.
     */
    private static final int ONLY_UPDATE_ITEM = 42;
    private final LayoutInflater inflater;
    private final ViewGroup filterContainer;
    private FiltersRecyclerAdapter filtersRecyclerAdapter;
    private TextView applyFiltersBtn;
    private TextView clearFiltersBtn;
    private FilterGroup[] filterGroups;
    private ArrayList<FilterItem> filterItems;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private OnFilterApplyListener listener;

    public FiltersAdapter(ViewGroup filterContainer) {
        this.filterContainer = filterContainer;
        // The constructor inflates the panel layout at once, so the buttons and recycler exist
        // before showFilters is first called.
        inflater = LayoutInflater.from(filterContainer.getContext());
        initVariablesAndUI();
    }

    /**
     * Rebuilds the rows from scratch on every call, so expanded groups start collapsed again.
     * Filter check states are kept because they live in the groups themselves.
     */
    public void showFilters(FilterGroup[] filterGroups, final OnFilterApplyListener listener) {
        this.filterGroups = filterGroups;
        this.listener = listener;
        prepareFilterItems();
        filtersRecyclerAdapter.setData(filterItems);
        filtersRecyclerAdapter.notifyDataSetChanged();
        updateTopBarAndBottomButton();
        filterContainer.setVisibility(View.VISIBLE);
        // A container that has never been laid out reports height 0, so the slide-in waits for the
        // first global layout pass to know how far above the top to start.
        if (filterContainer.getHeight() == 0) {
            onGlobalLayoutListener = () -> FiltersAdapter.this.animateFilterContainerSlideIn();
            filterContainer.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            animateFilterContainerSlideIn();
        }
    }

    private void animateFilterContainerSlideIn() {
        // Removes the one-shot layout listener first so later layout passes don't restart the
        // animation. This is harmless when the direct branch calls it and no listener was added.
        filterContainer.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        // Places the panel one full height above its slot; animating translationY to 0 then slides
        // it down into view.
        filterContainer.setY(-filterContainer.getHeight());
        filterContainer.animate().translationY(0).setDuration(400);
    }

    public void animateFilterContainerSlideOut() {
        // The 100 ms delay plus the 400 ms slide ends at about 500 ms, so hiding at 550 ms happens
        // only after the panel is fully off screen. new Handler() binds to the calling thread's
        // looper, so this must be called on the UI thread.
        filterContainer.animate().translationY(-filterContainer.getHeight()).setStartDelay(100).setDuration(400);
        new Handler().postDelayed(() -> FiltersAdapter.this.filterContainer.setVisibility(View.GONE), 550);
    }

    private void initVariablesAndUI() {
        inflater.inflate(R.layout.view_filters, filterContainer, true);

        applyFiltersBtn = filterContainer.findViewById(R.id.apply_filters_button);
        // Does nothing, not even slide out, while no listener has been set. The empty string is
        // passed as the category argument.
        applyFiltersBtn.setOnClickListener(view -> {
            if (FiltersAdapter.this.listener != null) {
                FiltersAdapter.this.listener.onFilterApply(filterGroups, "");
                FiltersAdapter.this.animateFilterContainerSlideOut();
            }
        });

        clearFiltersBtn = filterContainer.findViewById(R.id.clear_filters_btn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clearFiltersBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_clear, 0, 0, 0);
        }
        // Unchecks every filter in the model first, so the titles and subtitles rebuilt below
        // reflect the cleared state.
        clearFiltersBtn.setOnClickListener(view -> {
            // clear filters
            for (FilterGroup group : filterGroups) {
                group.clear();
            }

            // notify items changed and remove
            for (int i = 0; i < filterItems.size(); i++) {
                FilterItem item = filterItems.get(i);
                switch (item.getType()) {
                    // Only filter rows that are currently on screen (expanded groups) are
                    // unchecked here; collapsed groups rebuild their rows from the model when they
                    // are next expanded.
                    case FILTER:
                        item.setChecked(false);
                        break;
                    case FILTER_GROUP:
                        for (FilterGroup group : filterGroups) {
                            // A group row is matched to its group by title prefix, because the
                            // title is either the bare name or the name plus a count, e.g. "Color
                            // (4)".
                            if (item.getTitle().startsWith(group.getName())) {
                                item.setTitle(buildTitle(group));
                                item.setSubtitle(buildSubtitle(group));
                                break;
                            }
                        }
                        break;
                    // Divider rows are dropped, since with nothing checked there is no
                    // checked/unchecked split. The i-- after the notify keeps the loop on the
                    // element that shifted into slot i.
                    default:
                        filterItems.remove(i);
                        filtersRecyclerAdapter.notifyItemRemoved(i--);
                        break;
                }
            }
            // A single payload refresh of all remaining rows updates the group texts and filter
            // checkboxes without rebinding whole rows.
            filtersRecyclerAdapter.notifyItemRangeChanged(0, filterItems.size(), ONLY_UPDATE_ITEM);
            updateTopBarAndBottomButton();
        });

        filtersRecyclerAdapter = new FiltersRecyclerAdapter((position, isChecked) -> {
            boolean needUpdate = false;
            // Guards against clicks that arrive after the list has shrunk, such as an item removed
            // while its click was queued.
            if (filterItems.size() == 0) {
                return;
            }
            if (filterItems.size() <= position) {
                return;
            }
            FilterItem item = filterItems.get(position);
            item.setChecked(isChecked);
            // A group row toggles open or closed. Its checkbox state doubles as the expanded flag,
            // and the group's filter rows are inserted or removed right after it.
            if (item.getType() == FilterItem.Type.FILTER_GROUP) {
                for (FilterGroup group : filterGroups) {
                    if (item.getTitle().startsWith(group.getName())) {
                        group.setOpened(isChecked);
                        if (isChecked) {
                            expandFilterGroup(group, position);
                        } else {
                            collapseFilterGroup(group, position);
                        }
                        break;
                    }
                }
            } else {
                // A filter row is mapped to its group by walking up to the nearest group row.
                // Example: group row at 3 and a clicked row at 5 give filter index 5-3-1 = 1, the
                // group's second filter.
                for (int i = position; i >= 0; i--) {
                    if (filterItems.get(i).getType() != FilterItem.Type.FILTER_GROUP) {
                        continue;
                    }
                    FilterItem groupTitleItem = filterItems.get(i);
                    for (FilterGroup group : filterGroups) {
                        if (groupTitleItem.getTitle().startsWith(group.getName())) {
                            int index = position - i - 1;
                            if (group.getFilters().length > index) {
                                group.getFilters()[index].setChecked(isChecked);
                            }
                            groupTitleItem.setTitle(buildTitle(group));
                            groupTitleItem.setSubtitle(buildSubtitle(group));
                            // Only the group header row is refreshed with a payload; the clicked
                            // row has already toggled its own checkbox.
                            filtersRecyclerAdapter.notifyItemChanged(i, ONLY_UPDATE_ITEM);
                            updateTopBarAndBottomButton();
                            needUpdate = true;
                            break;
                        }
                    }
                    if (needUpdate) {
                        break;
                    }
                }
            }
        });

        RecyclerView filtersRecycler = filterContainer.findViewById(R.id.filters_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(filterContainer.getContext());
        filtersRecycler.setLayoutManager(llm);
        filtersRecycler.addItemDecoration(new DividerItemDecoration(filtersRecycler.getContext(), llm.getOrientation()));
        filtersRecycler.setItemAnimator(new DefaultItemAnimator());
        // Fixed size is allowed because row inserts and removals don't change the recycler's own
        // bounds, which come from the panel layout.
        filtersRecycler.setHasFixedSize(true);
        filtersRecycler.setAdapter(filtersRecyclerAdapter);
    }

    /**
     * Groups with at least one checked filter are listed first. The two divider rows are added
     * only when both sets are non-empty; otherwise all groups are listed plainly, and the order of
     * one of the lists is empty.
     */
    private void prepareFilterItems() {
        filterItems = new ArrayList<>();
        ArrayList<FilterGroup> checked = new ArrayList<>();
        ArrayList<FilterGroup> notChecked = new ArrayList<>();
        for (FilterGroup group : filterGroups) {
            if (group.hasCheckedFilters()) {
                checked.add(group);
            } else {
                notChecked.add(group);
            }
        }
        if (checked.size() > 0 && notChecked.size() > 0) {
            final FilterItem dividerItem = new FilterItem(FilterItem.Type.DIVIDER, "ИСПОЛЬЗУЕМЫЕ");
            filterItems.add(dividerItem);

            addFilterGroups(checked);

            final FilterItem dividerItem2 = new FilterItem(FilterItem.Type.DIVIDER, "ОСТАЛЬНЫЕ");
            filterItems.add(dividerItem2);

            addFilterGroups(notChecked);
        } else {
            addFilterGroups(checked);
            addFilterGroups(notChecked);
        }
    }

    private void addFilterGroups(ArrayList<FilterGroup> groups) {
        for (FilterGroup group : groups) {
            // Group rows start unchecked, which means collapsed, whatever the group's stored
            // opened flag is.
            final FilterItem item = new FilterItem(FilterItem.Type.FILTER_GROUP, buildTitle(group), buildSubtitle(group), false);
            filterItems.add(item);
        }
    }

    /**
     * Shows the clear button and switches the apply button between its two labels, depending on
     * whether any group has a checked filter.
     */
    private void updateTopBarAndBottomButton() {
        boolean hasCheckedFilters = false;
        for (FilterGroup group : filterGroups) {
            if (group.hasCheckedFilters()) {
                hasCheckedFilters = true;
                break;
            }
        }
        clearFiltersBtn.setVisibility(hasCheckedFilters ? View.VISIBLE : View.GONE);
        applyFiltersBtn.setText(hasCheckedFilters ? "Применить фильтры" : "Показать все товары");
    }

    private String buildTitle(FilterGroup group) {
        // A group with checked filters shows only its name, and its subtitle lists the choices.
        // Otherwise the filter count is appended, e.g. "Size (3)".
        return group.hasCheckedFilters() ? group.getName() : group.getName() + " (" + group.getFilters().length + ")";
    }

    private String buildSubtitle(FilterGroup group) {
        Filter[] filters = group.getFilters();
        String subtitle = "";
        for (Filter filter : filters) {
            if (filter.isChecked()) {
                subtitle += filter.getName() + ", ";
            }
        }
        // Trims the trailing separator: "Red, Blue, " becomes "Red, Blue". An empty result stays
        // "" because its length is not over 2.
        if (subtitle.length() > 2) {
            subtitle = subtitle.substring(0, subtitle.lastIndexOf(','));
        }
        return subtitle;
    }

    /**
     * Inserts one FILTER row per filter directly after the group row, copying each filter's
     * checked state. The notify count uses group.size(), which must equal the number of rows
     * inserted.
     */
    private void expandFilterGroup(FilterGroup group, int groupIndex) {
        int index = groupIndex + 1;
        for (Filter filter : group.getFilters()) {
            FilterItem item = new FilterItem(FilterItem.Type.FILTER, filter.getName(), "", filter.isChecked());
            filterItems.add(index++, item);
        }
        filtersRecyclerAdapter.notifyItemRangeInserted(groupIndex + 1, group.size());
    }

    /**
     * Removes group.size() rows at the same index, each removal shifting the next row into place.
     * This assumes the group was expanded with exactly that many rows just below it.
     */
    private void collapseFilterGroup(FilterGroup group, int groupIndex) {
        int index = groupIndex + 1;
        for (int i = 0; i < group.size(); i++) {
            filterItems.remove(index);
        }
        filtersRecyclerAdapter.notifyItemRangeRemoved(index, group.size());
    }

    public interface OnFilterApplyListener {
        void onFilterApply(FilterGroup[] groups, String category);
    }
}
