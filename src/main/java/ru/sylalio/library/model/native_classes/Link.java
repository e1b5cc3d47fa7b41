/*
 * Holds a type, a map of string keys to integer counts, a region id and a timestamp, with
 * chainable setters.
 */
package ru.sylalio.library.model.native_classes;

import java.util.Map;

public class Link
{
    private String type;
    private Map<String, Integer> items;
    private int regionId;
    private long timestamp;

    public Link()
    {}

    public String getType()
    {
        // A missing type is replaced by an empty string and stored, so callers never get null
        // here.
        if (type == null) type = "";
        return type;
    }

    public Link setType(String type)
    {
        this.type = type;
        return this;
    }

    public Map<String, Integer> getItems()
    {
        // Unlike getType, the map is returned as is and is null until setItems is called.
        return items;
    }

    public Link setItems(Map<String, Integer> items)
    {
        this.items = items;
        return this;
    }

    public int getRegionId()
    {
        return regionId;
    }

    public Link setRegionId(int regionId)
    {
        this.regionId = regionId;
        return this;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public Link setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }
}
