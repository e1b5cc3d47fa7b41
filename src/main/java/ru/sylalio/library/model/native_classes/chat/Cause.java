/*
 * A named cause that Gson can fill from JSON, with delivery_type mapped to deliveryType. isActive
 * decides whether the cause applies to an order's delivery type.
 */
package ru.sylalio.library.model.native_classes.chat;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class Cause
{
    private String name;
    @SerializedName("delivery_type")
    private String deliveryType;

    public Cause()
    {}

    public String getName()
    {
        // The getters turn a missing value into an empty string and store it.
        if (name == null) name = "";
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDeliveryType()
    {
        if (deliveryType == null) deliveryType = "";
        return deliveryType;
    }

    public void setDeliveryType(String deliveryType)
    {
        this.deliveryType = deliveryType;
    }

    /**
     * An empty value on either side means no restriction: a cause with delivery type "" matches
     * every order, and any cause matches an order whose type is "". Otherwise an exact equals is
     * needed, e.g. "courier" matches only "courier".
     */
    public boolean isActive(@NonNull String orderDeliveryType)
    {
        if (getDeliveryType().isEmpty() || orderDeliveryType.isEmpty())
        {
            return true;
        }
        else
        {
            return getDeliveryType().equals(orderDeliveryType);
        }
    }
}
