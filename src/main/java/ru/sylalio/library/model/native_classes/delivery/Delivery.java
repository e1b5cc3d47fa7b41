/*
 * Parsed schedule. Its lists are returned as stored, with no copy and no null check.
 */
package ru.sylalio.library.model.native_classes.delivery;

import java.util.List;

/**
 * The delivery schedule for an address: days with intervals and the overweight surcharges.
 */
public class Delivery {

    /**
     * Either list is null when the server omits it, so getDays and getOverweight must be checked
     * before iterating.
     */
    private List<Day> days;
    private List<Overweight> overweight;

    public List<Day> getDays() {
        return days;
    }

    public void setDays(List<Day> days) {
        this.days = days;
    }

    public List<Overweight> getOverweight() {
        return overweight;
    }
}
