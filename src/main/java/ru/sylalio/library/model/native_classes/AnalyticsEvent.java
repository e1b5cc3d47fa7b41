/*
 * Holds the action, category, label and value of one event; each setter returns the same instance
 * so an event can be built in a single chained expression.
 */
package ru.sylalio.library.model.native_classes;

public class AnalyticsEvent
{
    private String action;
    private String category;
    private String label;
    private long   value;

    public AnalyticsEvent()
    {}

    public String getAction()
    {
        return action;
    }

    public AnalyticsEvent setAction(String action)
    {
        this.action = action;
        return this;
    }

    public String getCategory()
    {
        return category;
    }

    public AnalyticsEvent setCategory(String category)
    {
        this.category = category;
        return this;
    }

    public String getLabel()
    {
        return label;
    }

    public AnalyticsEvent setLabel(String label)
    {
        this.label = label;
        return this;
    }

    public long getValue()
    {
        return value;
    }

    public AnalyticsEvent setValue(long value)
    {
        // Negative values are clamped, so setValue(-5) stores 0 while setValue(7) stores 7;
        // getValue therefore never returns a negative number.
        this.value = value < 0 ? 0 : value;
        return this;
    }
}
