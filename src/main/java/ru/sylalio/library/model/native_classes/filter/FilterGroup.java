/*
 * A named group of Filter options, with a code and an opened flag. Gson fills its options from the
 * JSON key "values". It counts and clears the options' checked state by walking the array.
 */
package ru.sylalio.library.model.native_classes.filter;

import com.google.gson.annotations.SerializedName;

public class FilterGroup {
    private String name;
    private String code;
    @SerializedName("values")
    private Filter[] filters;
    private boolean isOpened;

    /**
     * Does not set filters, so the array stays null until setFilters or Gson fills it.
     */
    public FilterGroup(String name, String code, boolean isOpened) {
        this.name = name;
        this.code = code;
        this.isOpened = isOpened;
    }

    public String getName() {
        if (name == null) {
            name = "";
        }
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        if (code == null) {
            code = "";
        }
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Filter[] getFilters() {
        return filters;
    }

    public void setFilters(Filter[] filters) {
        this.filters = filters;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    public boolean hasCheckedFilters() {
        boolean hasChecked = false;
        // Stops at the first checked filter, so {unchecked, checked, checked} returns true after
        // two steps. The filters array must be non-null here.
        for (Filter filter : filters) {
            if (filter.isChecked()) {
                hasChecked = true;
                break;
            }
        }
        return hasChecked;
    }

    public int getCheckedFiltersCount() {
        int checked = 0;
        // Walks the whole array. For {checked, unchecked, checked} it returns 2. The array must be
        // non-null, unlike in size.
        for (Filter filter : filters) {
            if (filter.isChecked()) {
                checked++;
            }
        }
        return checked;
    }

    public int size() {
        // The only method here that accepts a null array; it returns 0 in that case.
        return filters != null ? filters.length : 0;
    }

    public void clear() {
        // Unchecks every option in place and keeps the array and its length. The array must be
        // non-null.
        for (Filter filter : filters) {
            filter.setChecked(false);
        }
    }
}
