/*
 * Parsed delivery day. Unlike the other classes in this package, its getters give no defaults, so
 * callers must handle null for both fields.
 */
package ru.sylalio.library.model.native_classes.delivery;

import java.util.Date;
import java.util.List;

/**
 * A delivery day with its intervals. intervals stays null when the server sends none.
 */
public class Day {

    private Date date;
    private List<Interval> intervals;

    /**
     * May return null if the day came without a date.
     */
    public Date getDate() {
        return date;
    }

    public List<Interval> getIntervals() {
        return intervals;
    }

    /**
     * Lets the parsed interval list be replaced after parsing.
     */
    public void setIntervals(List<Interval> intervals) {
        this.intervals = intervals;
    }
}
