/*
 * Data model for one medicine reminder, which ReminderManager stores as a JSON list with Gson.
 * Setters return this so calls can be chained. Getters for the text fields replace a null value
 * with a default and store it, so every later call returns that same default.
 */
package ru.sylalio.pilulj.model;

import java.util.ArrayList;

public class Reminder {
    /**
     * ReminderManager.commit iterates this list directly and gives each active entry one alarm, so
     * it must be set before commit runs.
     */
    ArrayList<ReminderTime> times;
    String title;
    String unitString;
    String productImageUrl = null;
    int productIconResourceId = 0;
    int form = 0;
    int unit = 0;

    public String getUnitString() {
        // A missing unit label is replaced by a fixed default and kept in the field.
        if(unitString==null)
            unitString = "e\u0434.";
        return unitString;
    }

    public Reminder setUnitString(String unitString) {
        this.unitString = unitString;
        return this;
    }

    public String getTitle() {
        if(title==null)
            title = "";
        return title;
    }

    public Reminder setTitle(String title) {
        this.title = title;
        return this;
    }

    public boolean hasProductImage() {
        return (productImageUrl!=null && productImageUrl.length()>"http://i.ru".length());
    }

    public boolean hasProductIcon() {
        // Zero means no icon, and ReminderManager.commit then uses a default drawable instead.
        return productIconResourceId != 0;
    }

    public String getProductImageUrl() {
        // After this call the field is "", and hasProductImage still returns false for it.
        if(productImageUrl==null)
            productImageUrl = "";
        return productImageUrl;
    }

    public Reminder setProductImageUrl(String productImageUrl) {
        this.productImageUrl = productImageUrl;
        return this;
    }

    public int getProductIconResourceId() {
        return productIconResourceId;
    }

    public Reminder setProductIconResourceId(int productIconResourceId) {
        this.productIconResourceId = productIconResourceId;
        return this;
    }

    public int getForm() {
        return form;
    }

    public Reminder setForm(int form) {
        this.form = form;
        return this;
    }

    public int getUnit() {
        return unit;
    }

    public Reminder setUnit(int unit) {
        this.unit = unit;
        return this;
    }

    public ArrayList<ReminderTime> getTimes() {
        return times;
    }

    public Reminder setTimes(ArrayList<ReminderTime> times) {
        this.times = times;
        return this;
    }
}
