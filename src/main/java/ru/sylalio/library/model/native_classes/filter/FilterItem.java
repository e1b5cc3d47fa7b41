/*
 * Mutable row model for the filters list. The type is fixed at construction, while the title,
 * subtitle and checked flag can change as the user works the list.
 */
package ru.sylalio.library.model.native_classes.filter;

/**
 * A row of the filters list: a divider, a filter group or a single filter. For a group row,
 * checked means opened.
 */
public class FilterItem {
    /**
     * Has no setter, so a row cannot change between divider, group and filter once it is built.
     */
    private Type type;
    private String title;
    private String subtitle;
    private boolean isChecked;

    /**
     * The short form gives an empty subtitle and an unchecked state. For example, new
     * FilterItem(Type.DIVIDER, "x") yields subtitle "" and isChecked false.
     */
    public FilterItem(Type type, String title) {
        this(type, title, "", false);
    }

    public FilterItem(Type type, String title, String subtitle, boolean isChecked) {
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.isChecked = isChecked;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The setters change this row in place, so whatever displays the row has to be refreshed to
     * show the change.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * The three row kinds, which decide how checked is read.
     */
    public enum Type {
        FILTER_GROUP,
        DIVIDER,
        FILTER
    }
}
