/*
 * An issue entry, filled by Gson, that filters by order status, excluded statuses and delivery
 * type, and holds a list of Cause entries. isActive applies these filters in a fixed priority for
 * a given order. The getters replace null with empty values, so empty means no restriction.
 */
package ru.sylalio.library.model.native_classes.chat;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Issue
{
    private String name;
    @SerializedName("order_status")
    private String orderStatus;
    @SerializedName("order_status_exclude")
    private String orderStatusExclude;
    @SerializedName("delivery_type")
    private String deliveryType;
    private List<Cause> causes;

    public Issue()
    {}

    public String getName()
    {
        if (name == null) name = "";
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getOrderStatus()
    {
        if (orderStatus == null) orderStatus = "";
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus)
    {
        this.orderStatus = orderStatus;
    }

    public List<Cause> getCauses()
    {
        // A null list becomes an empty ArrayList that is kept, so adding to the returned list
        // changes this issue.
        if (causes == null) causes = new ArrayList<>();
        return causes;
    }

    public void setCauses(List<Cause> causes)
    {
        this.causes = causes;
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

    public String getOrderStatusExclude()
    {
        if (orderStatusExclude == null) orderStatusExclude = "";
        return orderStatusExclude;
    }

    public void setOrderStatusExclude(String orderStatusExclude)
    {
        this.orderStatusExclude = orderStatusExclude;
    }

    /**
     * Checks run in priority order. A non-empty orderStatus with a non-empty argument decides the
     * result alone by substring match ("new,paid" contains "paid", so true), and then the exclude
     * list and delivery type are ignored. Next, a non-empty exclude list rejects statuses it
     * contains. Only when neither applies does the delivery type decide, and an empty value on
     * either side there passes.
     */
    public boolean isActive(@NonNull String orderStatus, @NonNull String orderDeliveryType)
    {
        if (getOrderStatus().isEmpty() || orderStatus.isEmpty())
        {
            if (getOrderStatusExclude().isEmpty() || orderStatus.isEmpty())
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
            else
            {
                return !getOrderStatusExclude().contains(orderStatus);
            }
        }
        else
        {
            return getOrderStatus().contains(orderStatus);
        }
    }

    /**
     * Uses getCauses, so a null list counts as no causes rather than failing.
     */
    public boolean hasCauses()
    {
        return getCauses().size() > 0;
    }
}
