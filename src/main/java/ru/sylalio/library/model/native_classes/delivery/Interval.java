/*
 * Carries one slot read from JSON through Gson: a price, a free_from amount and start and end
 * times. Intervals sort by start time. Unset times read back as the epoch instead of null.
 */
package ru.sylalio.library.model.native_classes.delivery;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Interval implements Comparable<Interval> {

    private double price;
    /**
     * Starts at -1 rather than 0. Neither the setter nor the getter checks the range.
     */
    private double free_from = -1;
    @SerializedName("date_time_from")
    private Date dateTimeFrom;
    @SerializedName("date_time_to")
    private Date dateTimeTo;

    public double getPrice() {
        return this.price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getFree_from() {
        return free_from;
    }

    public void setFree_from(double free_from) {
        this.free_from = free_from;
    }

    public Date getDateTimeFrom() {
        // A missing start is replaced by the epoch and stored in the field, so the getter never
        // returns null and later reads return that same Date.
        if (dateTimeFrom == null) {
            dateTimeFrom = new Date(0L);
        }
        return dateTimeFrom;
    }

    public void setDateTimeFrom(Date dateTimeFrom) {
        this.dateTimeFrom = dateTimeFrom;
    }

    public Date getDateTimeTo() {
        if (dateTimeTo == null) {
            dateTimeTo = new Date(0L);
        }
        return dateTimeTo;
    }

    public void setDateTimeTo(Date dateTimeTo) {
        this.dateTimeTo = dateTimeTo;
    }

    @Override
    public int compareTo(Interval interval) {
        // Orders by start time only, earliest first. End time and price are ignored, so two
        // intervals starting at 10:00 and ending at 11:00 and 12:00 compare as 0. An interval with
        // no start reads as the epoch and sorts before any start after 1970.
        return getDateTimeFrom() != null && interval.getDateTimeFrom() != null
                ? getDateTimeFrom().compareTo(interval.getDateTimeFrom())
                : 0;
    }
}
