/*
 * Holds a day index and an interval index, both plain ints with no range check, plus a flag that
 * marks the entry as a separator instead of a real day and interval pair.
 */
package ru.sylalio.library.model.native_classes.delivery;

public class DayWithIntervals {
    private int dayIndex;
    private int intervalIndex;
    private boolean isSeparator;

    public int getDayIndex() {
        return dayIndex;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    public int getIntervalIndex() {
        return intervalIndex;
    }

    public void setIntervalIndex(int intervalIndex) {
        this.intervalIndex = intervalIndex;
    }

    public boolean isSeparator() {
        return isSeparator;
    }

    public void setIsSeparator(boolean separator) {
        isSeparator = separator;
    }
}
