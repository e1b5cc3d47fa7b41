/*
 * Holds one dose time of a reminder: a quantity and unit, an hour and minute, a weekday bit mask,
 * a repeat period and a start and end date, and builds Russian display strings from them. Each day
 * is one bit, from MONDAY = 1 to SUNDAY = 64. The enable and disable methods OR bits into
 * daysOfWeek or clear them, and isDayEnabled tests them. getTimeComment walks the fixed
 * Monday-to-Sunday list to name the enabled days in order. getQuantityComment and
 * getComment(String) also overwrite the comment and unit fields as a side effect.
 */
package ru.sylalio.pilulj.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ReminderTime {

    int quantity = 0;

    int hour = 0;
    int minute = 0;
    int daysOfWeek = 0; /// 1 - Monday, 2 - Tuesday, 4 - Wednesday, 8 - Thursday, 16 - Friday, 32 - Saturday, 64 - Sunday
    /**
     * ReminderManager.setAlarm uses this as the repeat interval, and a value of 0 or less gives a
     * one-shot alarm. The constructor sets 86400, which is one day.
     */
    int periodInSeconds = 0;
    String periodString = "";

    long startDateMillis = 0;
    /**
     * Long.MAX_VALUE means no end date. ReminderReceiver skips its one-day extension for this
     * value, so the addition cannot overflow.
     */
    long endDateMillis = Long.MAX_VALUE;

    String unit = "ед.";
    String comment;
    boolean isActive;
    int id;

    /**
     * Transient, so it is not written to JSON; it only fixes the order in which days are listed.
     */
    private transient ArrayList<Integer> daysOfWeekArray;

    public ReminderTime() {
        isActive = true;
        // This id is not the alarm request code, because ReminderManager.commit draws its own
        // random codes.
        id = new Random().nextInt();
        // Insertion order from Monday to Sunday sets the order of names in getTimeComment.
        daysOfWeekArray = new ArrayList<Integer>();
        daysOfWeekArray.add(MONDAY);
        daysOfWeekArray.add(TUESDAY);
        daysOfWeekArray.add(WEDNESDAY);
        daysOfWeekArray.add(THURSDAY);
        daysOfWeekArray.add(FRIDAY);
        daysOfWeekArray.add(SATURDAY);
        daysOfWeekArray.add(SUNDAY);
        // The period defaults to one day with its label, but daysOfWeek stays 0, so no day is
        // enabled until a caller enables some.
        setPeriodInSeconds(86400).setPeriodString("Каждый день");
    }

    private String appendDayToTimeComment(String original, int dayValue) {
        // The separator is added only between entries: "" plus Monday gives "Пн", and then adding
        // Wednesday gives "Пн, Ср".
        if(original.length() > 0)
            return original + ", " + getDayOfWeekString(dayValue);
        return getDayOfWeekString(dayValue);
    }

    public String getPeriodString() {
        if(periodString == null)
            periodString = "Каждый день";
        String str = periodString;
        // For periods of a day or longer the time is appended, for example "Каждый день, 08:05".
        // Shorter periods show only the label.
        if(periodInSeconds>=86400)
            str += ", "+getFormatedTimeOfDay();
        return str;
    }

    public ReminderTime setPeriodInSeconds(int periodInSeconds) {
        this.periodInSeconds = periodInSeconds;
        return this;
    }

    public int getPeriodInSeconds() {
        return periodInSeconds;
    }

    public ReminderTime setPeriodString(String periodString) {
        this.periodString = periodString;
        return this;
    }

    public long getStartDateInMillis() {
        return startDateMillis;
    }

    public ReminderTime setStartDateInMillis(long startDateMillis) {
        this.startDateMillis = startDateMillis;
        return this;
    }

    public long getEndDateInMillis() {
        return endDateMillis;
    }

    public ReminderTime setEndDateInMillis(long endDateMillis) {
        this.endDateMillis = endDateMillis;
        return this;
    }

    public String getFormatedTimeOfDay() {
        String result = "";
        // Pads values below 10 with a zero, so hour 7 and minute 5 give "07:05". There is no range
        // check, so hour 25 gives "25".
        result = hour < 10 ? "0" + hour : ""+hour;
        result += ":";
        if(minute < 10)
            result += "0" + minute;
        else
            result += minute;
        return result;
    }

    public String getTimeComment() {
        // All seven bits set gives "Каждый день: 08:05". A mask of 5 (Monday and Wednesday) gives
        // "Пн, Ср: 08:05", and an empty mask gives just ": 08:05".
        if(allDaysEnabled())
            return "Каждый день: " + getFormatedTimeOfDay();
        String result = "";
        Iterator<Integer> iterator = daysOfWeekArray.iterator();
        while(iterator.hasNext()) {
            int dayValue = iterator.next();
            if(isDayEnabled(dayValue))
                result = appendDayToTimeComment(result, dayValue);
        }
        return result + ": " + getFormatedTimeOfDay();
    }

    public int getId() {
        return id;
    }

    public String getUnit() {
        if(unit == null)
            unit = "ед.";
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }

    public String getComment() {
        // Falls back to the bare quantity, such as "2", and keeps it.
        if(comment == null)
            comment = quantity + "";
        return comment;
    }

    public String getQuantityComment(String unit) {
        // Quantity 2 with unit "мл" gives "2 [мл];". The given unit also replaces the stored unit.
        comment = quantity + " [" + unit + "];";
        setUnit(unit);
        return comment;
    }

    public String getComment(String unit) {
        // Continuing that example with a Monday and Wednesday mask gives "2 [мл]; Пн, Ср: 08:05".
        comment = getQuantityComment(unit);
        comment += " " + getTimeComment();
        return comment;
    }

    public int getQuantity() {
        return quantity;
    }

    public ReminderTime setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public int getHour() {
        return hour;
    }

    public ReminderTime setHour(int hour) {
        this.hour = hour;
        return this;
    }

    public int getMinute() {
        return minute;
    }

    public ReminderTime setMinute(int minute) {
        this.minute = minute;
        return this;
    }

    public boolean isDayEnabled(int which) {
        // Any shared bit counts, so a mask of several days returns true if even one of them is
        // enabled.
        return (which & daysOfWeek) != 0;
    }

    public ReminderTime enableAllDays() {
        // The OR leaves the mask at 127 whatever it held before.
        daysOfWeek |= MONDAY;
        daysOfWeek |= TUESDAY;
        daysOfWeek |= WEDNESDAY;
        daysOfWeek |= THURSDAY;
        daysOfWeek |= FRIDAY;
        daysOfWeek |= SATURDAY;
        daysOfWeek |= SUNDAY;
        return this;
    }

    public ReminderTime enableDaysOfTheWeek(int daysOfTheWeek) {
        // The argument may combine days, for example MONDAY|FRIDAY = 17.
        daysOfWeek |= daysOfTheWeek;
        return this;
    }

    public ReminderTime disableDaysOfTheWeek(int daysOfTheWeek) {
        // Clears only the given bits, so a mask of 17 without MONDAY becomes 16.
        daysOfWeek &= ~daysOfTheWeek;
        return this;
    }

    public boolean allDaysEnabled() {
        return isDayEnabled(MONDAY)
                && isDayEnabled(TUESDAY)
                && isDayEnabled(WEDNESDAY)
                && isDayEnabled(THURSDAY)
                && isDayEnabled(FRIDAY)
                && isDayEnabled(SATURDAY)
                && isDayEnabled(SUNDAY);
    }

    private String getDayOfWeekString(int dayOfTheWeek) {
        switch(dayOfTheWeek) {
            case MONDAY: return "Пн";
            case TUESDAY: return "Вт";
            case WEDNESDAY: return "Ср";
            case THURSDAY: return "Чт";
            case FRIDAY: return "Пт";
            case SATURDAY: return "Сб";
            case SUNDAY: return "Вс";
            // Combined masks and unknown values give an empty string.
            default: return "";
        }
    }

    /**
     * Distinct powers of two, so any set of days adds up to a unique mask between 0 and 127.
     */
    public static final transient int MONDAY = 1;
    public static final transient int TUESDAY = 2;
    public static final transient int WEDNESDAY = 4;
    public static final transient int THURSDAY = 8;
    public static final transient int FRIDAY = 16;
    public static final transient int SATURDAY = 32;
    public static final transient int SUNDAY = 64;
}
